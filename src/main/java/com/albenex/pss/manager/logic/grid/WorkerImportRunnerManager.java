/*
 * Runs import tasks on a grid worker for the core. The constructor builds a fixed pool of local
 * runners for each category. handleStartTask sends a start message down the probe or pipe path.
 * Each path loads the job from the database and wraps it in a task whose completion callback
 * reports back over the worker socket. The task is then given to the runner at the message's
 * index. The runner map is filled only in the constructor, so each lookup depends on the core's
 * index falling inside the list built for that category.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.task.DownloadPipeImportTask;
import com.albenex.pss.importer.task.FileProbeImportTask;
import com.albenex.pss.importer.task.ImportTaskCategory;
import com.albenex.pss.importer.task.LocalImportTaskRunner;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkerImportRunnerManager {
    
    /**
     * Runner lists keyed by category. A runner's position in its list is the runnerIndex that
     * start messages use to pick it and that results echo back.
     */
    private final HashMap<ImportTaskCategory, List<LocalImportTaskRunner>> runners = new HashMap<>();
    private final Logic logic;
    private final GridWorkerWebSocket workerWebSocket;
    
    public WorkerImportRunnerManager(
            Logic logic,
            GridWorkerWebSocket workerWebSocket,
            int importProbeRunners,
            int importPipeRunners) {
        this.logic = logic;
        this.workerWebSocket = workerWebSocket;
        createRunners(ImportTaskCategory.PROBE, importProbeRunners);
        createRunners(ImportTaskCategory.PIPE, importPipeRunners);
    }
    
    /**
     * Replaces any list already stored for the category. A count of zero or less leaves an empty
     * list, so every later start message for that category fails on the index lookup.
     */
    final void createRunners(ImportTaskCategory category, int runnersCount) {
        runners.put(category, new ArrayList<>());
        for (int i = 0; i < runnersCount; ++i) {
            runners.get(category).add(new LocalImportTaskRunner(logic, category, false));
        }
    }
    
    public int getRunnerCount() {
        return runners.size();
    }
    
    public void shutdown() {
        for (ImportTaskCategory category : ImportTaskCategory.values()) {
            for (LocalImportTaskRunner runner : runners.get(category)) {
                runner.shutdown();
            }
        }
    }
    
    public void handleStartTask(ImportTaskMsg msg) {
        // The return after PROBE and the break after PIPE have the same effect. Only a category
        // outside these two reaches the exception.
        switch (msg.category) {
            case PROBE:
                startProbe(msg);
                return;
            case PIPE:
                startPipe(msg);
                break;
            default:
                throw new IllegalStateException("Unknown category : " + msg.category);
        }
    }
        
    public void startProbe(ImportTaskMsg msg) {
        final int runnerIndex = msg.runnerIndex;
        final Runnable onCancelComplete = () -> {};
        ImportJob job;
        // The context is closed before the task is built, and only the loaded job object is passed
        // on to the task.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            job = ctxt.db.importJobs.get(msg.jobId);
        }
        // The task id is fixed at 0. The reply identifies the work only by category and
        // runnerIndex.
        FileProbeImportTask task = new FileProbeImportTask(
                0L,
                job,
                msg.probeDetails,
                (res) -> {
                    ImportResultMsg resultMsg = new ImportResultMsg();
                    resultMsg.category = ImportTaskCategory.PROBE;
                    resultMsg.runnerIndex = runnerIndex; 
                    if (res.failed()) {
                        resultMsg.errorMessage = res.cause() != null && res.cause().getMessage() != null ? res.cause().getMessage() : String.valueOf(res.cause());
                    } else {
                        resultMsg.conversionInfo = res.result();
                    }
                    
                    // Success and failure both send one IMPORT_TASK_RESULT. On failure only the
                    // cause's message (or the cause itself when it has none) is sent.
                    workerWebSocket.sendJson(GridMessageType.IMPORT_TASK_RESULT, resultMsg);
                });
        
        // An index outside the probe list throws IndexOutOfBoundsException here, before any task
        // runs, and then no result message is sent.
        runners.get(ImportTaskCategory.PROBE).get(runnerIndex).runTask(task, onCancelComplete);
    }
    
    public void startPipe(ImportTaskMsg msg) {
        final int runnerIndex = msg.runnerIndex;
        final Runnable onCancelComplete = () -> {};
        ImportJob job;
        AuditSession auditSession;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            job = ctxt.db.importJobs.get(msg.jobId);
            // The audit user described in the message is found, or created if absent, so the pipe
            // task runs under an audit session for the requesting client.
            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(msg.pipeDetails.auditSession.auditUserMetadata);
            auditSession = new AuditSession(auditUser, msg.pipeDetails.auditSession.client);
        }

        DownloadPipeImportTask task = new DownloadPipeImportTask(
                0L,
                job,
                auditSession,
                msg.pipeDetails,
                (res) -> {
                    ImportResultMsg resultMsg = new ImportResultMsg();
                    resultMsg.category = ImportTaskCategory.PIPE;
                    resultMsg.runnerIndex = runnerIndex; 
                    if (res.failed()) {
                        // A cause with message "timeout" sends "timeout", a cause without a
                        // message sends its toString, and a null cause sends the text "null".
                        resultMsg.errorMessage = res.cause() != null && res.cause().getMessage() != null ? res.cause().getMessage() : String.valueOf(res.cause());
                    } else {
                        // On success the pipe path reports the task's resulting state, where the
                        // probe path reports conversion info.
                        resultMsg.state = res.result();
                    }
                    
                    workerWebSocket.sendJson(GridMessageType.IMPORT_TASK_RESULT, resultMsg);
                });

        runners.get(ImportTaskCategory.PIPE).get(runnerIndex).runTask(task, onCancelComplete);
    }
}
