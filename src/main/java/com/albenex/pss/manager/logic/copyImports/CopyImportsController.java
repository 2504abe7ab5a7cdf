package com.albenex.pss.manager.logic.copyImports;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Watches exports written to an output directory that await confirmation that the receiving
 * system has copied (imported) them. An export awaiting confirmation carries a confirmation file
 * (see ExportTaskFactory); once the receiving system has taken the export and removed that file,
 * the export is confirmed through {@code ExportLogic.processImportConfirmation}.
 * <p>
 * The removal of the confirmation file from the export's output directory is taken as the
 * confirmation. Exports stored in file spaces are confirmed through the web API only.
 */
public class CopyImportsController {

    private static final Log LOG = Log.makeLog();

    static final String EXPORT_CONFIRMATION_FILE_NAME = "export-metadata.exportconfirmation";
    private static final long SCAN_PERIOD_SECONDS = 60;
    private static final int MAX_SEARCH_DEPTH = 3;

    private final Logic logic;
    private ScheduledExecutorService executor;

    public CopyImportsController(Logic logic) {
        this.logic = logic;
    }

    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = PssThreadUtil.newTimeoutExecutor("copy-imports");
        executor.scheduleWithFixedDelay(this::scan, SCAN_PERIOD_SECONDS, SCAN_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    void scan() {
        try {
            List<ExportJob> waiting;
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                waiting = ctxt.db.exportJobs.findAll().stream()
                        .filter(j -> j.getState() == ExportJob.ExportJobState.AWAITING_CONFIRMATION)
                        .filter(j -> j.getNonFilespaceDirName() != null)
                        .toList();
            }
            for (ExportJob job : waiting) {
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                Path dir = Paths.get(job.getNonFilespaceDirName());
                if (Files.isDirectory(dir) && !hasConfirmationFile(dir)) {
                    LOG.info("Export %s was taken by the receiving system; confirming", job.getSignature());
                    logic.exportLogic().processImportConfirmation(job.getSignature(), null, AuditSession.SYSTEM);
                }
            }
        } catch (RuntimeException e) {
            LOG.error(e, "Error checking exports awaiting confirmation");
        }
    }

    static boolean hasConfirmationFile(Path dir) {
        try (Stream<Path> s = Files.find(dir, MAX_SEARCH_DEPTH,
                (p, a) -> a.isRegularFile() && p.getFileName().toString().equals(EXPORT_CONFIRMATION_FILE_NAME))) {
            return s.findAny().isPresent();
        } catch (IOException e) {
            // an unreadable directory is not taken as a confirmation
            LOG.warn("Cannot search %s for the export confirmation file: %s", dir, e.getMessage());
            return true;
        }
    }
}
