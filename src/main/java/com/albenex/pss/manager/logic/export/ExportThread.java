package com.albenex.pss.manager.logic.export;

import com.albenex.pss.manager.export.CreateTitlePageTask;
import com.albenex.pss.manager.export.ExportException;
import com.albenex.pss.manager.export.ExportTask;
import com.albenex.pss.manager.export.ExportTaskCollection;
import com.albenex.pss.manager.export.ExportTaskFactory;
import com.albenex.pss.manager.export.ExportTaskHelper;
import com.albenex.pss.manager.export.ExportTempFile;
import com.albenex.pss.manager.export.VideoSegmentProducerTask;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.auror.AurorExportServiceImpl;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComExportServiceImpl;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobExportFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Runs one export job: builds its tasks ({@link ExportTaskFactory}) and runs them in a temp
 * directory of its own, writing to the job's output (its output directory when it has one, else
 * its file space directory; the offsite service instead when the job's profile sends to one),
 * reporting progress to the listener. The file space is reserved for the tasks' estimate when the
 * export writes its first file, so a job whose files are uploaded (to an offsite service, the
 * vault) has none; at the end of the run it takes the size of the files written, or, when the run
 * failed or was cancelled, its files are deleted and the reservation released. A simulated run
 * (the default of the three-argument constructor) only builds and walks the tasks, writing stub
 * files into a temp output, and keeps a log of what would be done.
 */
public class ExportThread {

    private static final Log LOG = Log.makeLog();

    /** What a simulated run log entry is about. */
    public enum SimulatedEventType {
        TASK, OUTPUT, ESTIMATE, INFO, OTHER_ERROR
    }

    /** One line of a simulated run's log. */
    public static class SimulatedRunLogEntry {
        public final SimulatedEventType type;
        public final String name;
        public final String data;

        public SimulatedRunLogEntry(SimulatedEventType type, String name, String data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }
    }

    /** The log of a simulated run. */
    public static class ExportSimulatedRun {
        public final List<SimulatedRunLogEntry> logs = new ArrayList<>();

        public synchronized void writeLog(SimulatedEventType type, String name) {
            writeLog(type, name, null);
        }

        public synchronized void writeLog(SimulatedEventType type, String name, String data) {
            logs.add(new SimulatedRunLogEntry(type, name, data));
        }
    }

    private final Logic logic;
    private ExportJob job;
    private final ExportJobRunProgressListener listener;
    private final boolean simulated;
    private final ExportSimulatedRun simulationLog = new ExportSimulatedRun();
    private volatile ExportTaskHelper helper;
    /** the job's file space directory, once the run has reserved it */
    private ExclusiveFileStoreDir reservedDir;

    /** A simulated run (see the class comment). */
    public ExportThread(Logic logic, ExportJob job, ExportJobRunProgressListener listener) {
        this(logic, job, listener, true);
    }

    public ExportThread(Logic logic, ExportJob job, ExportJobRunProgressListener listener, boolean simulated) {
        this.logic = logic;
        this.job = job;
        this.listener = listener;
        this.simulated = simulated;
    }

    public ExportSimulatedRun getSimulationLog() {
        return simulationLog;
    }

    private File makeTempDir() throws IOException {
        File base = new File(logic.getAppTempDir(), "export");
        Files.createDirectories(base.toPath());
        return Files.createTempDirectory(base.toPath(), "job-" + job.getSignature() + "-").toFile();
    }

    private static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            LOG.warn("Cannot delete %s: %s", dir, e.getMessage());
        }
    }

    private ExportTaskHelper makeHelper(File tempDir, boolean simulatedRun) {
        return new ExportTaskHelper(logic, job, tempDir, simulatedRun, null, (task, step, done, total) -> {
            if (listener != null && total > 0) {
                listener.jobProgress(step != null ? step : task.getName(), done * 100 / total);
            }
        });
    }

    /** Stops the run. */
    public void cancel() {
        ExportTaskHelper h = helper;
        if (h != null) {
            h.cancel();
        }
    }

    /**
     * Runs the job (or simulates it); the listener's jobComplete is called at the end of a real
     * run. Errors are thrown after being reported.
     */
    public void processJob() throws Throwable {
        long start = System.currentTimeMillis();
        File tempDir = makeTempDir();
        File simulatedOutput = null;
        OffsiteExportService offsite = null;
        ExportJobMetrics done = null;
        boolean succeeded = false;
        int taskCount = 0;
        // the tasks walk the job's incident, clips and files: a read-only context stays open for
        // the run so they load as needed (and is closed before the job's end is stored)
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (job.getId() != null) {
                ExportJob loaded = ctxt.db.exportJobs.findWithJoins(job.getId());
                if (loaded != null) {
                    job = loaded;
                }
            }
            helper = makeHelper(tempDir, simulated);
            if (simulated) {
                simulatedOutput = new File(tempDir, "output");
                Files.createDirectories(simulatedOutput.toPath());
                helper.setOutputDir(ExclusiveFileStoreDir.createLocal(simulatedOutput));
            } else if (job.getNonFilespaceDirName() != null) {
                File out = new File(job.getNonFilespaceDirName());
                Files.createDirectories(out.toPath());
                helper.setOutputDir(ExclusiveFileStoreDir.createLocal(out));
            }
            if (!simulated) {
                offsite = openOffsiteService();
                if (offsite != null) {
                    // the service works through the server's logic as any caller does, outside the run's context
                    try (HibernateContext.SuspendedHibernateContext outside = HibernateContext.suspendEnclosingContext()) {
                        offsite.init();
                    }
                    helper.setOffsiteService(offsite);
                }
            }
            ExportTaskCollection tasks = new ExportTaskFactory(helper).createExportTasks();
            taskCount = tasks.getTasks().size();
            if (!simulated && job.getNonFilespaceDirName() == null) {
                helper.setOutputDirReserver(() -> reserveFileSpace(ctxt, tasks.estimateTempSpace()));
            }
            if (simulated) {
                for (ExportTask task : tasks.getTasks()) {
                    simulationLog.writeLog(SimulatedEventType.TASK, task.getName(), task.getClass().getSimpleName());
                    for (ExportTempFile f : task.getOutputFiles()) {
                        simulationLog.writeLog(SimulatedEventType.OUTPUT, f.getDescription(), String.valueOf(f.getEstimatedSize()));
                    }
                }
                simulationLog.writeLog(SimulatedEventType.ESTIMATE, "temp space", String.valueOf(tasks.estimateTempSpace()));
                simulationLog.writeLog(SimulatedEventType.ESTIMATE, "time ms", String.valueOf(tasks.estimateMillis()));
            }
            tasks.run();
            if (offsite != null) {
                try (HibernateContext.SuspendedHibernateContext outside = HibernateContext.suspendEnclosingContext()) {
                    offsite.finalise();
                }
            }
            succeeded = true;
            for (String error : helper.getErrors()) {
                simulationLog.writeLog(SimulatedEventType.OTHER_ERROR, error);
            }
            if (!simulated && listener != null) {
                done = new ExportJobMetrics(true, false, null, System.currentTimeMillis() - start, taskCount,
                        helper.getTargetResolution());
                done.job = job;
            }
        } catch (Throwable t) {
            boolean cancelled = helper != null && helper.isCancelled();
            if (!simulated && listener != null) {
                ExportJobMetrics metrics = new ExportJobMetrics(false, cancelled, t.getMessage(), System.currentTimeMillis() - start,
                        taskCount, helper == null ? null : helper.getTargetResolution());
                // the run's copy keeps what was uploaded before the failure, so a rerun skips it
                metrics.job = job;
                listener.jobComplete(metrics);
            }
            throw t;
        } finally {
            if (offsite != null) {
                try {
                    offsite.close();
                } catch (IOException | RuntimeException e) {
                    LOG.warn("Export %s: closing the offsite service: %s", job.getSignature(), e.getMessage());
                }
            }
            deleteTree(tempDir);
            if (reservedDir != null) {
                finishFileSpace(succeeded);
            }
        }
        // told once the run's read-only context is closed: the listener stores the job's new state
        if (done != null) {
            listener.jobComplete(done);
        }
    }

    /**
     * Reserves the job's file space for the estimate; the run's copy of the job is read again with
     * it, and its directory is emptied of an earlier run's files.
     */
    private ExclusiveFileStoreDir reserveFileSpace(PssHibernateThreadContext ctxt, long estimate) throws Exception {
        try (HibernateContext.SuspendedHibernateContext outside = HibernateContext.suspendEnclosingContext()) {
            logic.reserveSpaceForExportJob(job, estimate);
        }
        ctxt.db.exportJobs.refresh(job);
        reservedDir = logic.fileStorageLogic().getExclusiveStoreDir(job);
        reservedDir.deleteNow();
        job.getExportFiles().clear();
        return reservedDir;
    }

    /** Gives the job the size its files take, or deletes a failed run's files and releases the space. */
    private void finishFileSpace(boolean succeeded) {
        long consumed = 0;
        if (succeeded) {
            for (ExportJobExportFile f : job.getExportFiles()) {
                consumed += reservedDir.getSpaceConsumedByFile(f.getSize());
            }
        } else {
            reservedDir.deleteNow();
        }
        reservedDir.close();
        logic.finalizeExportJobSpace(job, consumed);
    }

    /** The service the job's profile sends its files to; null when they go to the output directory. */
    private OffsiteExportService openOffsiteService() throws IOException, ExportException {
        OffsiteServiceType type = job.getProfile() == null ? null : job.getProfile().getOffsiteServiceType();
        if (type == null) {
            return null;
        }
        return switch (type) {
            case BOX -> new BoxExportServiceImpl(logic, job);
            case AUROR -> new AurorExportServiceImpl(logic, job);
            case EVIDENCE_COM -> new EvidenceComExportServiceImpl(logic, job);
            // this server holds no client of these services
            case JUSTIZBOX -> throw new ExportException("Uploading to the Justizbox is not available on this server");
            case CRYPTSHARE -> throw new ExportException("Uploading through Cryptshare is not available on this server");
            case NONE -> null;
        };
    }

    /**
     * The first title page the job's export would have, as a base64 PNG; null when it has none.
     */
    public String getTestTitlePageEncoded() throws Throwable {
        File tempDir = makeTempDir();
        try {
            helper = makeHelper(tempDir, true);
            for (VideoSegmentProducerTask page : new ExportTaskFactory(helper).getClipTitlePages()) {
                if (page instanceof CreateTitlePageTask titlePage) {
                    File image = titlePage.getTitlePageImage();
                    return Base64.getEncoder().encodeToString(Files.readAllBytes(image.toPath()));
                }
            }
            return null;
        } finally {
            deleteTree(tempDir);
        }
    }

    /**
     * The temp space the job's export needs, from its tasks' estimates.
     */
    public static long estimateSpaceRequired(Logic logic, ExportJob job) throws Throwable {
        ExportThread thread = new ExportThread(logic, job, null, true);
        File tempDir = thread.makeTempDir();
        try {
            ExportTaskHelper h = thread.makeHelper(tempDir, true);
            ExportTaskCollection tasks = new ExportTaskFactory(h).createExportTasks();
            return tasks.estimateTempSpace();
        } finally {
            deleteTree(tempDir);
        }
    }
}
