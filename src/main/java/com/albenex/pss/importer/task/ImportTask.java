package com.albenex.pss.importer.task;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.model.Logic;

/**
 * One piece of work of an import job that a {@link LocalImportTaskRunner} runs: it does its work
 * on the calling thread and reports the outcome to its own callback. A task whose thread is
 * interrupted stops and reports a failure.
 */
public interface ImportTask {

    ImportJob getJob();

    void run(Logic logic);
}
