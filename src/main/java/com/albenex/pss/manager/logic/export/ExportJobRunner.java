package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.model.ExportJob;

/**
 * Somewhere export jobs of one category run, one at a time (on this server or a grid worker).
 */
public interface ExportJobRunner {

    ExportJobCategory getCategory();

    /** True when no job runs. */
    boolean isIdle();

    /** The job running, null when idle. */
    ExportJob getCurrentJob();

    /**
     * Starts the job; the listener is told of its progress and end.
     * @throws IllegalStateException when a job already runs
     */
    void runJob(ExportJob job, ExportJobRunProgressListener listener);

    /** Stops the running job; onCancelled runs once it has stopped (at once when idle). */
    void cancelJob(Runnable onCancelled);

    void shutdown();
}
