/*
 * Holds a fixed set of local export runners whose list positions are the runner indexes the core
 * sends. A start message loads the job in a read-only context and runs it on the indexed runner,
 * sending each progress update and the final metrics back as ExportMsg over the worker socket. A
 * cancel message stops a runner only if that runner is running the named job.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.export.ExportJobCategory;
import com.albenex.pss.manager.logic.export.ExportJobMetrics;
import com.albenex.pss.manager.logic.export.ExportJobRunProgressListener;
import com.albenex.pss.manager.logic.export.LocalExportJobRunner;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a worker's local export runners, indexed as the core's scheduler knows them, runs the
 * exports the core starts on them and reports progress and end back over the worker socket.
 */
public class WorkerExportRunnerManager {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final GridWorkerWebSocket socket;
    /**
     * Filled once in the constructor; a runner's position in the list is its index in every
     * message.
     */
    private final List<LocalExportJobRunner> runners = new ArrayList<>();

    public WorkerExportRunnerManager(Logic logic, GridWorkerWebSocket socket, int runnerCount) {
        this.logic = logic;
        this.socket = socket;
        // A runnerCount of zero or less creates no runners, and every start message then fails the
        // range check.
        for (int i = 0; i < runnerCount; i++) {
            runners.add(new LocalExportJobRunner(logic, ExportJobCategory.NORMAL, false));
        }
    }

    public int getRunnerCount() {
        return runners.size();
    }

    public void handleStartExport(ExportMsg msg) {
        LocalExportJobRunner runner = getRunner(msg.runnerIndex);
        ExportJob job;
        // The job is read with its joins and the context is closed before the run, so the run does
        // not depend on this context.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            job = ctxt.db.exportJobs.findWithJoins(msg.jobId);
        }
        // When the runner or job is missing, EXPORT_FINISHED is still sent, without metrics, so
        // the core receives an end for the job.
        if (runner == null || job == null) {
            LOG.error("Cannot start export %s on runner %s", msg.jobId, msg.runnerIndex);
            ExportMsg finished = new ExportMsg(msg.jobId, msg.runnerIndex);
            socket.sendJson(GridMessageType.EXPORT_FINISHED, finished);
            return;
        }
        runner.runJob(job, new ExportJobRunProgressListener() {
            @Override
            public void jobProgress(String statusMessage, int progress) {
                // Each callback builds a new message with the same job id and runner index.
                ExportMsg update = new ExportMsg(msg.jobId, msg.runnerIndex);
                update.statusMessage = statusMessage;
                update.progress = progress;
                socket.sendJson(GridMessageType.EXPORT_PROGRESS, update);
            }

            @Override
            public void jobComplete(ExportJobMetrics metrics) {
                ExportMsg finished = new ExportMsg(msg.jobId, msg.runnerIndex);
                finished.metrics = metrics;
                socket.sendJson(GridMessageType.EXPORT_FINISHED, finished);
            }
        });
    }

    public void handleCancelExport(ExportMsg msg) {
        LocalExportJobRunner runner = getRunner(msg.runnerIndex);
        // Comparing the runner's current job with the named one keeps a cancel that arrives after
        // the job ended from stopping the next job on that runner.
        if (runner != null && runner.getCurrentJob() != null && runner.getCurrentJob().getId() == msg.jobId) {
            runner.cancelJob(() -> LOG.info("Export %s cancelled", msg.jobId));
        }
    }

    private LocalExportJobRunner getRunner(int index) {
        // Out-of-range indexes give null; with three runners, index 3 or -1 yields null.
        return index >= 0 && index < runners.size() ? runners.get(index) : null;
    }

    public void shutdown() {
        for (LocalExportJobRunner runner : runners) {
            runner.shutdown();
        }
    }
}
