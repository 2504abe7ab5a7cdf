package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.model.JobProgress;

/**
 * A long-running job (import, export ...) whose progress is shown to users while it runs.
 */
public interface Job {
	JobProgress getProgress();
}
