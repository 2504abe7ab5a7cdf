/*
 * Runs two self-rescheduling sweeps on a scheduled pool: one takes calls from the CRS logic,
 * downloads each call's media into a reserved import temp directory and queues it, and the other
 * drains that queue into a fixed pool that creates import jobs. The sweeps share the import queue,
 * the running-import counter and the shutdown flag. Downloads pause while the queue holds
 * maxDownloads files, and imports are dispatched only while fewer than maxConcurrentImports are
 * running. CrsImportProgress rows record each call per import profile, so calls already imported
 * are skipped and a call is not imported twice. Outcomes go back through markAsImported, with 1 on
 * completion or skip and 2 on failure.
 */
package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.ImportManager;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.crs.model.Call;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

/**
 * An implementation of the CRSPollerController interface that controls downloads and imports
 * of files from a CRS system.
 */
public class CRSPollerControllerImpl implements CRSPollerController {
    // Logger for this class
    private static final Log LOG = Log.makeLog();

    // Private final fields
    private final Logic logic;                   // Business Logic instance

    // Non-static fields
    private ScheduledExecutorService downloadExecutors; // Scheduled executor service for downloads
    /**
     * Sized to maxConcurrentImports, so at most that many createImportJob calls run at the same
     * time.
     */
    private ExecutorService importExecutors;            // Executor service for imports

    /**
     * Read and written from several pool threads; the default set up in start() is a
     * LinkedBlockingQueue, which is a concurrent queue.
     */
    private Queue<CRSImportFile> importQueue;           // Queue of files to be imported
    /**
     * Incremented when the import sweep submits a file and decremented when its worker finishes;
     * the import sweep compares it against maxConcurrentImports.
     */
    private final AtomicInteger currentRunningImports;  // Current number of running imports

    /**
     * Also the fixed import pool size, so it must be at least 1 or Executors.newFixedThreadPool
     * throws IllegalArgumentException.
     */
    private final int maxConcurrentImports;             // Maximum number of concurrent imports, based on initSettings value
    /**
     * Queue size at which the download sweep backs off; also used as the core size of the
     * scheduled pool.
     */
    private final int maxDownloads;                     // Maximum number of downloaded files waiting in the import queue
    /**
     * Checked by the download loop and by the import retry loop so they stop after shutdown().
     */
    private boolean shutdown;                           // Shutdown flag

    // Set of UiBundle Keys for transient import errors
    private final Set<UiBundle.Key> importTransientErrorKeys = new HashSet<>(
        Arrays.asList(
                UiBundle.Key.AssetImportErrorSourceDirNotValid,
                UiBundle.Key.AssetImportErrorCreatingTempDir,
                UiBundle.Key.AssetImportErrorConfigurationProblem,
                UiBundle.Key.AssetImportErrorFileUpload,
                UiBundle.Key.AssetImportErrorDuplicateFile,
                UiBundle.Key.AssetImportErrorUnspecifiedFile,
                UiBundle.Key.AssetImportErrorArchivePathNotSet,
                UiBundle.Key.AssetImportErrorFailedToReserveSpace
        )
    );

    /**
     * Constructor of the CRSPollerControllerImpl class that initializes the fields.
     * @param logic Business Logic instance
     */
    public CRSPollerControllerImpl(Logic logic) {
        // Both limits are read once and stored in final fields, so the pool sizes stay fixed for
        // the life of this instance.
        this.maxConcurrentImports = logic.getInitSettings().getCRSMaxConcurrentImports();
        this.maxDownloads = logic.getInitSettings().getCRSMaxDownloads();
        this.logic = logic;
        this.currentRunningImports = new AtomicInteger(0);
    }

    /**
     * Plugs in the import queue to be used and starts the controller.
     *
     * @param queue The import queue to be used.
     */
    void start(Queue<CRSImportFile> queue) {
        // Must run before start() creates its default, because start() only fills the queue when
        // it is still null.
        this.importQueue = queue;
        start();
    }

    /**
     * Starts the CRS Poller Controller.
     */
    @Override
    public void start() {
        // Both pools use this factory, so every sweep and import thread gets its name from the
        // same fixed prefix.
        ThreadUtil.FixedThreadNamer threadNamer = new ThreadUtil.FixedThreadNamer("crs_import_controller", false);
        ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(threadNamer, true, 0L);
        // Only the two sweep tasks run here. Each one reschedules itself instead of running on a
        // fixed rate, so a slow sweep never overlaps with itself.
        this.downloadExecutors = Executors.newScheduledThreadPool(this.maxDownloads, poolThreadFactory);
        this.importExecutors = Executors.newFixedThreadPool(this.maxConcurrentImports, poolThreadFactory);
        // Keeps a queue supplied through start(Queue) instead of replacing it.
        if (this.importQueue == null) {
            this.importQueue = new LinkedBlockingQueue<>();
        }
        // Start the download and import sweeps
        this.downloadExecutors.schedule(this::startDownload, 1, TimeUnit.MINUTES);
        // The import sweep also runs on the download pool, while the import work it submits runs
        // on importExecutors. Both sweeps first run one minute after start.
        this.downloadExecutors.schedule(this::startImport, 1, TimeUnit.MINUTES);
    }

    /**
     * Shuts down the CRS Poller Controller.
     */
    @Override
    public void shutdown() {
        // shutdownNow interrupts running tasks and drops scheduled ones. The flag makes the
        // download loop and the retry loop return instead of continuing.
        LOG.info("Shutting down CRS Poller Controller");
        this.shutdown = true;
        this.downloadExecutors.shutdownNow();
        this.importExecutors.shutdownNow();
    }

    /**
     * Initiates a new sweep for files to download from the CRS system and schedules a wait.
     */
    private void startDownload() {
        // Downloads calls back to back until the logic returns null or the queue limit is hit.
        CRSPollerDownloadFile nextDownloadFile;
        do {
            // Checked on every pass, so a long run of pending calls stops soon after shutdown.
            if (this.shutdown) {
                return;
            }
            // If we have reached the thresholds, back off for an interval and try again
            // otherwise, start the download sweeps
            if (isDownloadThresholdReached()) {
                // For example, with maxDownloads 5 and five files queued, no new call is fetched
                // and the sweep tries again in 2 seconds instead of the usual 10.
                this.downloadExecutors.schedule(this::startDownload, 2, TimeUnit.SECONDS);
                return;
            }

            // Get the next file to download from the CRS system from the business logic
            // and download it if it is not null
            try {
                nextDownloadFile = this.logic.crsLogic().getNextDownloadFile();
            } catch (Exception e) {
                LOG.error(e, "Error getting next CRS download file");
                nextDownloadFile = null;
            }
            // A null result means nothing is pending. It ends the do-while, and the next sweep is
            // scheduled 10 seconds later.
            if (nextDownloadFile != null) {
                download(nextDownloadFile);
            }
        } while (nextDownloadFile != null);
        // wait for 10 seconds before starting the next sweep
        this.downloadExecutors.schedule(this::startDownload, 10, TimeUnit.SECONDS);
    }

    /**
     * Determines if the download threshold has been reached based on the
     * size of the import queue and the number of maximum concurrent downloads.
     *
     * @return true if the download and import queue size has reached the threshold, false otherwise
     */
    private boolean isDownloadThresholdReached() {
        // Counts only files waiting in the queue, not imports already handed to the import pool.
        return getImportQueueSize() >= maxDownloads;
    }

    /**
     * Returns the size of the import queue.
     *
     * @return The size of the import queue.
     */
    int getImportQueueSize() {
        return this.importQueue.size();
    }

    /**
     * Downloads the specified file from the CRS system and stores it in a temporary directory.
     * If the file has already been imported or if there is no media to download, it marks it as imported.
     *
     * @param nextDownloadFile The file to be downloaded.
     */
    void download(CRSPollerDownloadFile nextDownloadFile) {
        try {
            // Called only to check the call ID. The result is discarded here, and the same method
            // builds the target directory in CRSImportFile.
            nextDownloadFile.getCall().getSanitizedCallId();
        } catch (IllegalArgumentException e) {
            LOG.error(e, "Invalid CRS call ID");
            // a call with an invalid call id can never be downloaded, so skip it
            this.logic.crsLogic().addCRSWarning();
            return;
        }
        // Three outcomes: a call without media is marked 1 and audited; a call already imported is
        // marked 1; otherwise space is reserved, the media downloaded and the file queued.
        if (isMediaAvailableToDownload(nextDownloadFile)) {
            if (hasBeenImported(nextDownloadFile)) {
                try {
                    LOG.info("Skipping already imported call : %s", nextDownloadFile.getCall().callId);
                    // Blocks this sweep for up to 1000 seconds on the marking future. A failure or
                    // timeout is only logged, and the call is not queued.
                    nextDownloadFile.markAsImported(1).get(1000L, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LOG.error("Error while updating third party flag : %s",
                            nextDownloadFile.getCall().callId);
                    if (e instanceof InterruptedException) {
                        // Restores the interrupt status swallowed by the catch so the pool thread
                        // still sees it.
                        Thread.currentThread().interrupt();
                    }
                }
                return;
            }
            // Create an import temp target directory in which to store the call's files
            ImportTemp importTemp = createImportTempTargetDir(nextDownloadFile);
            // A null reservation is already logged. The call is then neither queued nor marked.
            if (importTemp != null) {
                // Create a new CRSImportFile with updated target directory and add it to the import queue
                CRSImportFile crsImportFile = new CRSImportFile(nextDownloadFile.getCall(), nextDownloadFile.getCrsClient(), importTemp);
                // Downloads the call's files to target directory
                try {
                    // The file is queued only when the download future yields true. A false result
                    // releases the reservation through cleanupTempStorage.
                    boolean crsDownloadSuccess = nextDownloadFile.download(crsImportFile.getTargetDir()).get(1000L, TimeUnit.SECONDS);
                    if (crsDownloadSuccess) {
                        this.importQueue.add(crsImportFile);
                    } else {
                        LOG.error("Error downloading file : %s", nextDownloadFile.getCall().callId);
                        this.logic.importLogic().cleanupTempStorage(importTemp);
                    }
                } catch (Exception e) {
                    LOG.error("Error downloading file : %s", nextDownloadFile.getCall().callId);
                    this.logic.importLogic().cleanupTempStorage(importTemp);
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else {
            try {
                // A call with no media is marked with 1 as if imported. The audit entry is written
                // only when the marking future reports true.
                boolean thirdPartyUpdated = nextDownloadFile.markAsImported(1).get(1000L, TimeUnit.SECONDS);
                if (thirdPartyUpdated) {
                    // Audit empty file skipped
                    this.logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.CRS_EMPTY_CALL_SKIPPED,
                            nextDownloadFile.getCall().callId, nextDownloadFile.getCall().startTime, nextDownloadFile.getCall().callDurationInMs);
                }
            } catch (Exception e) {
                LOG.error("Error while updating third party flag : %s",
                        nextDownloadFile.getCall().callId);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Determines if the specified file is available for download.
     *
     * @param nextDownloadFile The call file to check.
     * @return true if the call has media available for download, false otherwise.
     */
    public boolean isMediaAvailableToDownload(CRSPollerDownloadFile nextDownloadFile) {
        return nextDownloadFile.getCall().hasMedia();
    }

    /**
     * Creates the import temp target directory for the call file.
     *
     * @param file The call file for which to create the import temp target directory.
     * @return The import temp target directory, or null if it could not be created.
     */
    public ImportTemp createImportTempTargetDir(CRSPollerDownloadFile file) {
        // Integer division truncates, so a 999 ms call gives 0. For example, 90,500 ms gives 90
        // seconds and an assumed size of 90 * 256 * 2 = 46,080.
        long callDurationSeconds = file.getCall().callDurationInMs / 1000;
        int avgCallBitRate = 256;
        int noOfChannels = 2;
        long assumedFileSize = callDurationSeconds * avgCallBitRate * noOfChannels;
        try {
            // Any exception is turned into a null return, which download() treats as "skip this
            // call for now".
            return this.logic.importLogic().createImportTempForImportFiles(noOfChannels, assumedFileSize, false);
        } catch (Exception e) {
            LOG.error("Error creating import target directory");
            return null;
        }
    }

    /**
     * Starts the import process for the files in the import queue and schedules
     * a wait for the next sweep.
     */
    private void startImport() {
        // Stops once the queue is empty or the running count reaches the limit. Files left over
        // wait for the next sweep one second later.
        while (!this.importQueue.isEmpty() && !this.isImportThresholdReached()) {
            CRSImportFile crsImportFile = this.importQueue.poll();
            if (crsImportFile != null) {
                // Checked again because the progress rows may have changed while the file sat in
                // the queue. The marking future here is not awaited.
                if (this.hasBeenImported(crsImportFile)) {
                    // If the file has already been imported, mark it as imported
                    crsImportFile.markAsImported(1);
                    releaseImportFiles(crsImportFile);
                } else {
                    // Submission returns at once, so the sweep does not wait for the import to
                    // finish. The slot is taken here so the sweep sees it at once.
                    this.currentRunningImports.getAndIncrement();
                    this.importExecutors.submit(() -> {
                        try {
                            createImportJob(crsImportFile);
                        } finally {
                            this.currentRunningImports.getAndDecrement();
                        }
                    });
                }
            }
        }
        // wait for 1 seconds before starting the next sweep
        this.downloadExecutors.schedule(this::startImport, 1, TimeUnit.SECONDS);
    }

    /**
     * Create a new import job for the specified file.
     *
     * @param crsImportFile The file to import.
     */
    public void createImportJob(CRSImportFile crsImportFile) {
        // Any progress row for this call and profile, imported or not, counts as registered. Only
        // calls with no row get past this guard.
        if (!isRegisteredImportProgress(crsImportFile, crsImportFile.getCrsClient().getCrsConfig().getImportProfile())) {
            // Register the CRS import progress to keep track of the import progress
            CrsImportProgress crsImportProgress = registerImportProgress(crsImportFile, crsImportFile.getCrsClient().getCrsConfig().getImportProfile());
            // Create an import job, retrying while transient errors occur
            ImportJob importJob = null;
            UiBundle.Key importJobErrorKey = null;
            // The same directory string is used to create the job and then to delete the files
            // afterwards.
            String targetDirForImport = crsImportFile.getTargetDir().toString();
            do {
                if (this.shutdown) {
                    return;
                }
                // Reset before each attempt, so a successful attempt leaves it null and the loop
                // condition ends the loop.
                importJobErrorKey = null;
                try {
                    importJob = this.logic.importLogic().createImportJob(targetDirForImport,null,
                            crsImportFile.getCrsClient().getCrsConfig().getImportProfile(), ImportManager.ImportState.INIT,
                            null, AuditSession.SYSTEM, false);
                } catch (UiBundle.Exception e) {
                    // The resource key decides whether the loop retries: keys in
                    // importTransientErrorKeys retry, any other key ends the loop with the import
                    // marked 2.
                    importJobErrorKey = e.getResourceKey();
                    LOG.error(e, "Error running CRS import: %s", e.getResourceKey());
                    this.logic.crsLogic().addCRSWarning();
                    // wait for 5 seconds before a retry on a transient error
                    try {
                        // Pauses 5 seconds between attempts. There is no attempt limit, so a
                        // transient error keeps retrying until it clears or shutdown is set.
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                }
            } while (importTransientErrorKeys.contains(importJobErrorKey));
            // Mark the import as done if the import job is completed and no error occurred
            if (importJob != null && importJob.getState().equals(ImportJob.ImportJobState.COMPLETED) && importJobErrorKey == null) {
                // The assert runs only when assertions are enabled; otherwise a null progress
                // would fail inside updateImportProgress and be logged there.
                assert crsImportProgress != null : "CRS import progress is null";
                updateImportProgress(crsImportProgress);
                crsImportFile.markAsImported(1);
            } else {
                // Mark the import as failed if the import job is not completed or a non-transient error occurred
                crsImportFile.markAsImported(2);
            }
            // delete the directory containing the files to be imported
            try {
                // The call's directory is removed whether the import succeeded or failed.
                FileUtils.deleteDirectory(new File(targetDirForImport));
            } catch (IOException e) {
                LOG.error("Error deleting import files");
            }
            // Unreserve the import temp file space after the import job is done
            this.logic.unreserveImportTempFileSpace(crsImportFile.getImportTemp());
        } else {
            // the call is already registered for import, so it is not imported again
            LOG.error("Error registering CRS import: Call already registered for import : %s", crsImportFile.getCall().callId);
            crsImportFile.markAsImported(2);
            releaseImportFiles(crsImportFile);
        }
    }

    /**
     * Determines if the import threshold has been reached based on the
     * number of running imports and the maximum concurrent imports allowed.
     *
     * @return true if the import threshold has been reached, false otherwise.
     */
    private boolean isImportThresholdReached() {
        // For example, with a limit of 2 and two workers running, the sweep stops dispatching
        // until one of them decrements the counter.
        return this.currentRunningImports.intValue() >= this.maxConcurrentImports;
    }

    /**
     * Deletes the downloaded files of the specified import file and unreserves its import temp space.
     */
    private void releaseImportFiles(CRSImportFile crsImportFile) {
        try {
            FileUtils.deleteDirectory(crsImportFile.getTargetDir().toFile());
        } catch (IOException e) {
            LOG.error("Error deleting import files");
        }
        this.logic.unreserveImportTempFileSpace(crsImportFile.getImportTemp());
    }

    /**
     * Registers the import progress for the specified call id and crs config.
     */
    private CrsImportProgress registerImportProgress(CRSPollerDownloadFile downloadFile, ImportProfile importProfile) {
        // Stays null if construction, save or commit throws, and the caller receives that null.
        CrsImportProgress crsImportProgress = null;
        // The save is kept only if commit runs before try-with-resources closes the context.
        try (PssHibernateThreadContext ctxt = this.logic.getContext()) {
            crsImportProgress = new CrsImportProgress(downloadFile.getCall().callId, importProfile);
            ctxt.db.crsImportProgress.save(crsImportProgress);
            ctxt.commit();
        } catch (Throwable e) {
            // Catches Throwable, so any failure, not only database errors, is logged and counted
            // as a CRS warning.
            LOG.error(e, "Error registering CRS import progress: %s", e.getMessage());
            this.logic.crsLogic().addCRSWarning();
        }
        return crsImportProgress;
    }

    /**
     * Updates the import progress for the specified call id to indicate it has been imported.
     *
     * @param crsImportProgress The CrsImportProgress object to update.
     */
    private void updateImportProgress(CrsImportProgress crsImportProgress) {
        try (PssHibernateThreadContext ctxt = this.logic.getContext()) {
            // The flag is set before the update. If the commit fails, the in-memory object and the
            // stored row disagree.
            crsImportProgress.setImported(true);
            ctxt.db.crsImportProgress.update(crsImportProgress);
            ctxt.commit();
        } catch (Throwable e) {
            LOG.error(e, "Error updating CRS import progress: %s", e.getMessage());
            this.logic.crsLogic().addCRSWarning();
        }
    }

    /**
     * Checks if the call file has already been imported.
     *
     * @param downloadFile The file to check.
     * @return true if the file has already been imported, false otherwise.
     */
    boolean hasBeenImported(CRSPollerDownloadFile downloadFile) {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            // The only difference from isRegisteredImportProgress is the third argument: true here
            // and false there. The profile also comes from the file's CRS config rather than a
            // parameter.
            return ctxt.db.crsImportProgress.find(downloadFile.getCall().callId,
                    downloadFile.getCrsClient().getCrsConfig().getImportProfile(), true);
        } catch (Throwable e) {
            LOG.error(e, "Error checking CRS import progress: %s", e.getMessage());
            this.logic.crsLogic().addCRSWarning();
        }
        // Reached only on error, so a failing lookup makes the call look not imported and it is
        // downloaded or imported again.
        return false;
    }

    /**
     * Checks if the call file is registered in the CRS import progress for the import profile.
     *
     * @param downloadFile The file to check.
     * @return true if the file is registered for import, false otherwise.
     */
    private boolean isRegisteredImportProgress(CRSPollerDownloadFile downloadFile, ImportProfile importProfile) {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            // Uses a read-only context because it only queries the progress rows.
            return ctxt.db.crsImportProgress.find(downloadFile.getCall().callId, importProfile, false);
        } catch (Throwable e) {
            LOG.error(e, "Error checking CRS import progress: %s", e.getMessage());
            this.logic.crsLogic().addCRSWarning();
        }
        // On error this reports "not registered", so createImportJob goes on to register and
        // import the call.
        return false;
    }

    /**
     * Represents an import file that has been downloaded and is ready for import.
     * Extends the CRSPollerDownloadFileImpl class and adds the target directory where
     * the file has been downloaded.
     */
    public static class CRSImportFile extends CRSPollerDownloadFileImpl {
        /**
         * Package-private and not final, so code in this package can read it without going through
         * getImportTemp.
         */
        ImportTemp importTemp; // The import temp in which the file is stored
        private final Path targetDir; // The target directory where the file has been downloaded

        /**
         * Constructor to create a CRSImportFile object with the specified call, CRS client and import temp
         * @param call The call to be imported
         * @param crsClient The CRS client to be used to download the call files
         * @param importTemp The import temp reservation that must contain the target directory
         */
        public CRSImportFile(Call call, CRSClient crsClient, ImportTemp importTemp) {
            super(call, crsClient);
            this.importTemp = importTemp;
            // Normalizing both paths makes the containment check compare resolved names rather
            // than raw text with "." or ".." parts.
            Path root = importTemp.getTempPath().toAbsolutePath().normalize();
            Path resolved = root.resolve(call.getSanitizedCallId()).normalize();

            // For example, a root of /tmp/r1 and an ID of abc give /tmp/r1/abc, which is accepted.
            // An ID that resolves to the root itself, such as ".", or outside it, such as "../x",
            // is rejected.
            if (resolved.equals(root) || !resolved.startsWith(root)) {
                throw new IllegalArgumentException("CRS call directory must be inside its import reservation");
            }
            // Set only after the check passes, so every constructed instance has a directory
            // strictly inside its reservation.
            this.targetDir = resolved;
        }

        /**
         * Returns the target directory where the file has been downloaded.
         *
         * @return The target directory where the file has been downloaded.
         */
        public Path getTargetDir() {
            return this.targetDir;
        }

        /**
         * Returns the import temp in which the file is stored.
         *
         * @return The import temp in which the file is stored.
         */
        public ImportTemp getImportTemp() {
            return this.importTemp;
        }
    }
}
