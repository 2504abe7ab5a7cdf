/*
 * Drives one file transfer from a device into local storage through a DownloadState state machine
 * whose steps run on a single event thread. Public commands (startAsync, pause, cancel, abandon)
 * and the content downloader's callbacks are queued by addEvent and drained by executeEvents and
 * dispatchEvents on the executor that setup supplies. The content downloader moves the bytes, and
 * the record handler owns the database record and the storage reservation. This class decides
 * between completing, deleting a duplicate, cancelling, abandoning, restarting, or mothballing a
 * partial download so it can resume later. setup must run after construction before any queued
 * event executes, and each status change is pushed to the device controller when it differs from
 * the previous status.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadStatus.AbandonCause;
import com.albenex.pss.manager.logic.download.DownloadStatus.PauseCause;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StopWatch;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads a file to local storage and handles its edge cases.
 */
public class DownloadImpl implements Progress.Monitor, DownloaderSingleFileContentDownloader.ContentDownloadListener {

    private static final Log LOG = Log.makeLog();

    private final Device device;
    private final DeviceController deviceController;
    /**
     * When true, status changes are also pushed to the device controller through
     * setDownloadStatus; when false they are only kept in the status field.
     */
    private final boolean updateDeviceControllerStatus;
    /**
     * Total bytes expected: the sum of all element sizes for a multi-file transfer, otherwise the
     * size passed in. It is the Progress total and is used to count the bytes still unreported on
     * completion.
     */
    private final long fileSize;
    private final String remoteFilename;
    private final PssFileType fileType;
    /**
     * Name used in local storage and as the key for looking up a mothballed download; derived from
     * the remote name when none is given.
     */
    private final String localFilename;
    private final AuditSession auditSession;
    private final boolean routineRecording;
    private final boolean metadata;
    /**
     * Events waiting for the event thread; only touched while holding this object's monitor, in
     * addEvent, setup and dispatchEvents.
     */
    private final Queue<DownloadEvent> pendingEvents = new LinkedList<>();
    private final Logic logic;
    /**
     * Parent progress for the whole batch, may be null; its percentage is copied into each status.
     */
    private final Progress totalProgress;
    /**
     * Never null, because the constructor substitutes a no-op listener.
     */
    private final DownloadTerminatedListener terminatedListener;
    private final DownloadBatch downloadBatch;
    private final Deleter deleter;
    private final String forcedByUsername;
    /**
     * Moves the file's bytes and reports back through the ContentDownloadListener callbacks or
     * addEvent; the constructor picks the variant.
     */
    private final DownloaderFileContentDownloader contentDownloader;
    /**
     * Owns the database record and storage reservation for the file; saves the completed record
     * and is cleaned up on termination.
     */
    private final DownloaderFileRecordHandler recordHandler;
    // These field must be set before the download is started
    private MothballedDownload mothballedDownload;
    /**
     * Current step of the state machine; read and changed on the event thread once setup has run.
     */
    private DownloadState state = DownloadState.sWaiting;

    /**
     * Scheduling state of the event loop, guarded by this object's monitor; see addEvent and
     * executeEvents.
     */
    private RunState runState = RunState.IDLE;
    private Executor executorService;
    private Executor analysisExecutor;

    /**
     * Bytes done for this file; set to null once a download completes, so readers copy it to a
     * local first.
     */
    private Progress progress;
    private DownloadStatus status;
    private AbandonCause abandonCause;
    private PauseCause pauseCause;
    /**
     * Wall-clock time for the whole download. It is replaced by the mothball's stopwatch when a
     * mothball is resumed, so it includes earlier attempts.
     */
    private StopWatch elapsedTime = StopWatch.createStarted();
    /**
     * Set by startAsync and cleared when the download stops or is suspended; isQueued treats
     * downloading-but-not-running as queued.
     */
    private boolean running;
    /**
     * Copied into each DownloadStatus; updatingDatabase is raised around the completed-record save
     * and around the completion call to logic.
     */
    private boolean analysing;
    private boolean updatingDatabase;
    private boolean imageCaptureFile = false;
    // These field must be set before the download is started
    private DownloadByteReceivedListener onBytesReceived;
    private DownloadCompletionListener onStopped;
    private MothballedDownloadManager mothballer;

    /**
     * Shared by every instance: the first download creates the gauge and later ones overwrite its
     * value, so it shows the size of the most recently constructed download.
     */
    private static AtomicLong fileSizeGauge;

    /**
     * Chooses the record handler and content downloader from the shape of the transfer. A list of
     * elements gives a multi-file video download whose size is the sum of the elements (sizes 100
     * and 250 give 350). Otherwise a media file gets a video record handler and any other file an
     * auxiliary one, and a synthetic photo spec replaces the device fetch. A null file type is
     * inferred from the file name, and a null location source becomes EMBEDDED.
     */
    public DownloadImpl(Logic logic, DeviceController deviceController, boolean updateDeviceControllerStatus, PssFileType fileType,
            String localFilename, String remoteFilename, List<ExternalAgentFileElementAdto> multiFileElements, long size, Date mtime,
            Progress totalProgress, DownloadTerminatedListener terminatedListener, Deleter deleter,
            DownloaderFileFetchInitiator fetchInitiator, TimeRangeFilter gpsFilter,
            DownloadBatch downloadBatch, GeoLocation importLocation, GeoFixEntry.GeoLocationSource locationSource, AuditSession auditSession,
            boolean preferExistingVideoStartTime, SyntheticPhotoDownloadSpec syntheticPhotoSpec,
            boolean routineRecord, String downloadForcedByUsername) {
        // Multi-file transfers are only used for media files
        assert multiFileElements == null || (fileType != null && fileType.isMedia());
        if (fileType == null) {
            fileType = PssFileType.fromFileName(localFilename != null ? localFilename : remoteFilename);
        }

        this.logic = logic;
        this.device = deviceController.getDevice();
        this.deviceController = deviceController;
        this.updateDeviceControllerStatus = updateDeviceControllerStatus;
        this.remoteFilename = remoteFilename;
        this.totalProgress = totalProgress;
        this.terminatedListener = terminatedListener != null ? terminatedListener : new NoopDownloadTerminatedListener();
        this.deleter = deleter;
        this.metadata = fileType.isMetadata();
        this.auditSession = auditSession != null ? auditSession : AuditSession.SYSTEM;
        this.routineRecording = routineRecord;
        // Resolved before the record handlers are built, because they receive the local name.
        if (localFilename == null) {
            localFilename = DownloadFileName.fromDeviceFileName(remoteFilename);
        }
        this.fileType = fileType;
        this.localFilename = localFilename;
        this.downloadBatch = downloadBatch;
        this.forcedByUsername = downloadForcedByUsername;

        if (locationSource == null) {
            locationSource = GeoFixEntry.GeoLocationSource.EMBEDDED;
        }

        if (multiFileElements != null) {
            this.fileSize = multiFileElements.stream().mapToLong(e -> e.size).sum();
            DownloaderMultiFileRecordHandler recordHandler = new DownloaderMultiFileVideoRecordHandler(logic, deviceController, localFilename, remoteFilename,
                    this.fileSize, mtime, fileType, locationSource, gpsFilter, preferExistingVideoStartTime, importLocation);
            this.recordHandler = recordHandler;
            // The content downloader reports through addEvent, so events can be queued before
            // setup provides an executor.
            this.contentDownloader = new DownloaderMultiFileContentDownloader(logic, remoteFilename, multiFileElements, this::addEvent, recordHandler, fetchInitiator, MultiFileAnalysers.create(fileType, logic, null));
        }
        else {
            this.fileSize = size;
            DownloaderSingleFileRecordHandler recordHandler;
            if (fileType.isMedia()) {
                recordHandler = new DownloaderSingleFileVideoRecordHandler(logic, deviceController, localFilename, remoteFilename, this.fileSize, mtime, fileType, locationSource,
                        gpsFilter, preferExistingVideoStartTime, importLocation);
            }
            else {
                recordHandler = new DownloaderDeviceAuxFileRecordHandler(logic, deviceController, localFilename, remoteFilename, this.fileSize, mtime, fileType, locationSource,
                        gpsFilter);
            }
            this.recordHandler = recordHandler;
            if (syntheticPhotoSpec == null) {
                this.contentDownloader = new DownloaderSingleFileContentDownloader(logic, remoteFilename, null, this.fileSize, fileType.isMedia(),
                        this::addEvent, recordHandler::getDownloadTask, fetchInitiator);
            }
            else {
                this.contentDownloader = new SynthesizedPhotoContentDownloader(logic, syntheticPhotoSpec, localFilename != null ? localFilename : remoteFilename,
                        recordHandler::getDownloadTask);
            }
        }
        // This object is the Progress monitor, so each progress change calls progress(Progress)
        // and may update the device status.
        progress = new Progress(this.fileSize, totalProgress, this);
        updateMetrics();
    }

    public void setCompanionAppMetadataFileName(String companionAppMetadataFilename) {
        recordHandler.setCompanionAppMetadataFileName(companionAppMetadataFilename);
    }

    /**
     * Must be called before the download can run: it supplies the executors and listeners. It also
     * looks up a mothballed download for this device and local name, and moves to
     * sWaitingMothballed when one exists, so startAsync resumes it instead of starting afresh.
     */
    public void setup(Executor executorService, Executor analysisExecutor, DownloadCompletionListener onStopped, DownloadByteReceivedListener onBytesReceived,
            MothballedDownloadManager mothballer) {
        this.executorService = executorService;
        this.analysisExecutor = analysisExecutor;
        this.onStopped = onStopped;
        this.onBytesReceived = onBytesReceived;

        // Attempt to retrieve any mothballed download prior to deciding whether we are mothballable ourself
        this.mothballer = mothballer;
        if (mothballer != null) {
            this.mothballedDownload = mothballer.retrieveDownload(device, this.localFilename);
            if (mothballedDownload != null) {
                this.state = DownloadState.sWaitingMothballed;
            }
        }

        // Events queued before setup left runState SCHEDULED without being submitted, since no
        // executor existed yet; they are submitted here.
        if (pendingEvents.isEmpty() == false) {
            runState = RunState.SCHEDULED;
            executorService.execute(this::executeEvents);
        }
    }

    // event thread
    private void resumeMothballed() throws FileDeletedException, IOException {
        // tryRestore is given the expected size. On success both handlers are restored from the
        // mothball's records and the transfer resumes from the restored offset. On failure the
        // download is abandoned with RestartVolatile, which takes the sWaitingMothballed branch of
        // doAbandon.
        if (mothballedDownload.tryRestore(fileSize)) {
            recordHandler.restoreFromMothball(mothballedDownload.getFileRecord());
            long bytesRead = contentDownloader.restoreFromMothball(mothballedDownload.getContentRecord());
            this.elapsedTime = mothballedDownload.getElapsedTime();

            mothballedDownload = null;
            // Moves done to the restored offset: with done 0 and bytesRead 300000 the increment is
            // 300000.
            progress.incrementDone(bytesRead - progress.getDone());
            if (!localFilename.equals(remoteFilename)) {
                LOG.info("Reconnected normal download: remoteFile=%s, localFile=%s, size=%s, type=%s, offset=%s", remoteFilename, localFilename, fileSize, fileType,
                        bytesRead);
            }
            else {
                LOG.info("Reconnected normal download: file=%s, size=%s, type=%s, offset=%s", remoteFilename, fileSize, fileType, bytesRead);
            }

            download();
        }
        else {
            doAbandon(DownloadStatus.AbandonCause.RestartVolatile);
        }
    }

    // event thread
    private void initDownload() throws IOException, FileDeletedException {
        // Acts on the record handler's verdict. An existing copy is counted as fully done and
        // deleted as a duplicate, an oversize file is abandoned, and a ready file passes
        // checkNotFrozen, gets space reserved and starts. Storage failures become matching abandon
        // causes. The state is then sWaiting or sReservingSpace, which doAbandon passes straight
        // to abandoned.
        long size = progress.getTotal();
        switch (recordHandler.initDownload()) {
        case ALREADY_DOWNLOADED:
            progress.incrementDone(size);
            state = DownloadState.sDeletingDuplicate;
            delete();
            break;
        case FILE_TOO_LARGE:
            doAbandon(DownloadStatus.AbandonCause.FileTooLarge);
            break;
        case READY_FOR_DOWNLOAD:
            try {
                logic.checkNotFrozen();
                reserveSpace();
                download();
            }
            catch (FileStoreUnavailableException e) {
                LOG.error("One or more filespaces are broken");
                doAbandon(DownloadStatus.AbandonCause.FileSpaceError);
            }
            catch (FilesystemFull e) {
                LOG.error("Filesystem is full");
                doAbandon(DownloadStatus.AbandonCause.NoDiskSpace);
            }
            catch (FileStoreLockException e) {
                LOG.error("Couldn't acquire lock on file");
                doAbandon(DownloadStatus.AbandonCause.CouldntAcquireLock);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Creates the shared gauge on first use from the MetricsRecorder found through the dependency
     * resolver.
     */
    private void updateMetrics() {
        if (fileSizeGauge == null) {
            MetricsRecorder metricsRecorder = logic.dependencyResolver().getInstanceOf(MetricsRecorder.class);
            fileSizeGauge = metricsRecorder.createGauge("download.file.size", new AtomicLong(fileSize));
        }
        else {
            fileSizeGauge.set(fileSize);
        }
    }

    protected LogAuditComponents getLogAuditComponents(long bytesWrittenToStorage) {
        AuditEntryBuilder builder = AuditEntryBuilder.create(auditSession).withSafeAffectedDevice(device)
                .withLocation(getAuditLocation());
        // The last argument is throughput in bits per second: bytes times 8000 divided by
        // milliseconds, with at least 1 ms so the divisor is never zero. For example, 1,000,000
        // bytes in 2000 ms gives 4,000,000.
        ArrayList<Object> args = new ArrayList<>(
                List.of(remoteFilename, bytesWrittenToStorage, contentDownloader.getDownloadTime(), elapsedTime,
                        Math.round((bytesWrittenToStorage * 8000) / (Math.max(1, contentDownloader.getDownloadTime().getMs())))));
        // A forced download uses the FORCED template, which takes the username as an extra
        // argument.
        if (forcedByUsername == null) {
            return new LogAuditComponents(builder, AuditTemplateType.DOWNLOAD_FILE_DOWNLOADED, args.toArray());
        }
        else { // username goes at the end of the arguments
            args.add(forcedByUsername);
            return new LogAuditComponents(builder, AuditTemplateType.DOWNLOAD_FILE_DOWNLOADED_FORCED, args.toArray());
        }
    }

    protected AuditLocation getAuditLocation() {
        // The batch's latest location, or null for a download outside a batch.
        if (downloadBatch != null) {
            return downloadBatch.getLatestLocation();
        }
        else {
            return null;
        }
    }

    /** Returns an audit context describing why the download was abandoned, or null if none should be logged */
    protected AuditContext getAbandonAuditEntry(AbandonCause cause) {
        // Only partial transfers of at least 10000 bytes are audited, and never for OthersFailed;
        // 9999 bytes done gives null.
        if (progress.getDone() >= 10000L && cause != AbandonCause.OthersFailed) {
            return makeAbandonAuditContext(remoteFilename, cause.toString(), progress.getDone(), fileSize, device, contentDownloader.getDownloadTime(), elapsedTime, getAuditLocation());
        }
        else {
            return null;
        }
    }

    public AuditLocation getDownloadLocation() {
        return deviceController.getLastKnownDeviceLocation();
    }

    public long getBytesRemaining() {
        // Copied to a local because completeAndCleanup sets the field to null; a null progress
        // counts as nothing remaining.
        Progress p = progress;
        return p == null ? 0 : p.getTotal() - p.getDone();
    }

    public static interface DownloadTerminatedListener {

        void downloadTerminated(DownloadImpl download); // Called from download thread

        /**
         * Returning true makes a completed download restart from the beginning, when the content
         * downloader allows it, instead of finishing.
         */
        default boolean wantNeverEndingDownload() {
            return false;
        }

    }

    public static interface Deleter {
        void deleteDownloadedFile(DownloadImpl download);
    }

    public void doDelete() {
        // Does nothing without a deleter; delete() calls this for duplicates, cancellations and
        // completions.
        if (deleter != null) {
            deleter.deleteDownloadedFile(this);
        }
    }

    public void setPostBookmark(Long postBookmarkOffset) {
        recordHandler.setPostBookmark(postBookmarkOffset);
    }

    public void setImageCaptureFile() {
        this.imageCaptureFile = true;
    }

    public boolean isImageCaptureFile() {
        return imageCaptureFile;
    }

    public boolean isQueued() {
        // A download in sDownloading that startAsync has not marked running, or that has since
        // been suspended, is reported as queued.
        return state == DownloadState.sDownloading && !running;
    }

    public boolean isActive() {
        return state == DownloadState.sDownloading;
    }

    public boolean isMetadata() {
        return metadata;
    }

    public boolean isRoutineRecording() {
        return routineRecording;
    }

    public boolean shouldDownloadAfterVideos() {
        // Only these two file types are flagged to come after the video files.
        return fileType == PssFileType.MOBILE_APP_INCIDENT || fileType == PssFileType.CSX_BOOKMARKS;
    }

    public DownloaderFileFetchInitiator getFetchInitiator() {
        return contentDownloader.getFetchInitiator();
    }

    // Called from download thread: download complete and paused
    private void complete() throws Throwable {
        // Needs the pipe's completed state and signature result. The record is saved with the
        // bytes actually written to storage, and updatingDatabase is raised around the save with a
        // status push on each side so the database phase is visible.
        DownloadPipeState completedPipeState = contentDownloader.getCompletedPipeState();
        DownloadSignatureRetrievalResult signatureResult = contentDownloader.getSignatureResult();
        VideoFileTrustedTimestamp trustedTimestamp = contentDownloader.getTrustedTimestamp();
        assert completedPipeState != null;
        assert signatureResult != null;

        updatingDatabase = true;
        progress(progress);
        long bytesWrittenToStorage = completedPipeState.getBytesWrittenToStorage();
        recordHandler.saveCompletedRecord(completedPipeState.getVideoInfo(), bytesWrittenToStorage, signatureResult,
                trustedTimestamp, getLogAuditComponents(bytesWrittenToStorage), getAuditLocation());
        updatingDatabase = false;
        progress(progress);
    }

    // event thread
    private void download() throws IOException {
        // Moves to sDownloading and starts or resumes the transfer with this object as listener. A
        // broken filespace abandons at once, and other IOExceptions propagate to dispatchEvents.
        state = DownloadState.sDownloading;
        progress(progress);
        try {
            contentDownloader.startOrResumeDownload(executorService, analysisExecutor, this);
        }
        catch (FileStoreUnavailableException fsx) {
            LOG.error(fsx, "One or more filespaces are broken");
            doAbandon(DownloadStatus.AbandonCause.FileSpaceError);
        }
    }

    // any thread
    private synchronized void addEvent(DownloadEvent r) {
        // Queues the event and makes sure a run of executeEvents will see it. From IDLE a run is
        // submitted, or left SCHEDULED until setup when there is no executor yet. During a run the
        // state becomes RUNNING_RUN_AGAIN so the loop goes round once more. When already SCHEDULED
        // or RUNNING_RUN_AGAIN, the queued event is enough.
        pendingEvents.add(r);

        // Check running state
        switch (runState) {
        case IDLE:
            runState = RunState.SCHEDULED;
            if (executorService != null) {
                executorService.execute(this::executeEvents);
            }
            break;
        case RUNNING:
            runState = RunState.RUNNING_RUN_AGAIN;
            break;
        default:
            // noop
        }
    }

    // event thread
    private void executeEvents() {
        // Name the thread after the device while events are being processed
        Thread currentThread = Thread.currentThread();
        // The thread name gets the device's long id appended while events run and is restored in
        // the finally block.
        String threadName = currentThread.getName();
        currentThread.setName(threadName + '-' + device.getLongId());

        try {
            // Each pass marks RUNNING and drains the queue. The run ends only when the state is
            // still RUNNING afterwards, meaning no event arrived during the pass; after
            // RUNNING_RUN_AGAIN it goes round again.
            for (;;) {
                synchronized (this) {
                    runState = RunState.RUNNING;
                }

                try {
                    dispatchEvents();
                }
                catch (Throwable t) {
                    // A throwable escaping dispatchEvents ends the run when nothing new was
                    // queued; otherwise it is logged and the loop continues for the new events.
                    synchronized (this) {
                        if (runState == RunState.RUNNING) {
                            runState = RunState.IDLE;
                            return;
                        }
                    }
                    LOG.error(t, "Uncaught exception in download");
                }

                // Run again if more events were added while dispatching
                synchronized (this) {
                    // Checked under the same lock as addEvent, so an event added just before this
                    // check shows as RUNNING_RUN_AGAIN and is handled on the next pass.
                    if (runState == RunState.RUNNING) {
                        runState = RunState.IDLE;
                        return;
                    }
                }
            }
        }
        catch (Throwable t) {
            LOG.error(t, "Uncaught exception in download");
        }
        finally {
            currentThread.setName(threadName);
        }
    }

    // event thread
    private void dispatchEvents() {
        // The states before the batch are recorded so the finally block reacts only to a change
        // into a terminal or suspended state during this batch, not to one reached earlier.
        boolean wasTerminated = state.isTerminal();
        boolean wasSuspended = state.isSuspended();
        try {
            for (;;) {
                // Get next event
                DownloadEvent r = null;
                synchronized (this) {
                    // Polled one at a time under the lock, so events added by handlers or by
                    // device threads in the meantime are handled in the same batch.
                    r = pendingEvents.poll();
                }
                if (r == null) {
                    break;
                }

                // Process event
                r.handle();
            }
        }
        catch (SocketTimeoutException rx) {
            // A socket timeout or DeviceIOException is treated as a lost connection; any other
            // throwable abandons with Error. Either way, events still queued are not handled in
            // this batch.
            LOG.error(rx, "SocketTimeout during download - assuming connection has disappeared");
            fatalError(DownloadStatus.AbandonCause.ConnectionFailed);
        }
        catch (DeviceIOException rx) {
            LOG.error(rx, "DeviceIOException during download - assuming connection has disappeared");
            fatalError(DownloadStatus.AbandonCause.ConnectionFailed);
        }
        catch (Throwable rx) {
            // Stack traces are not printed during shutdown.
            if (!logic.isShuttingDown()) {
                ExceptionUtil.sanitiseAndPrintStackTrace(rx);
            }
            fatalError(DownloadStatus.AbandonCause.Error);
        }
        finally {
            // On entering a terminal state, running is cleared, the status is pushed, the handlers
            // are cleaned up, and the terminated listener is told even if cleanup throws. On
            // entering a suspended state, only the status and the stop listener are updated.
            boolean terminated = state.isTerminal() && !wasTerminated;
            boolean suspended = state.isSuspended() && !wasSuspended;
            if (terminated || suspended) {
                boolean wasRunning = running;
                running = false;
                progress(progress);
                if (terminated) {
                    try {
                        cleanupDownload();
                    }
                    finally {
                        this.terminatedListener.downloadTerminated(this);
                    }
                }
                // The stop listener hears of a suspension only if the download had been started,
                // but always hears of termination; it is dropped after termination, so later
                // batches cannot call it.
                if (onStopped != null && (wasRunning || terminated)) {
                    LOG.info("Download %s: state=%s, file=%s" + (state == DownloadState.sAbandoned || state == DownloadState.sMothballed ? ", cause=%s" : ""), terminated ? "finished" : "suspended", state,
                            localFilename, abandonCause);
                    onStopped.downloadStopped(this, terminated);
                    if (terminated) {
                        onStopped = null; // Set to null to free memory
                    }
                }
            }
        }
    }

    // event thread
    private void cleanupDownload() {
        // Releases both handlers, then for a finished download (sDone) reports completion to
        // logic. Errors are logged and not rethrown.
        try {
            contentDownloader.cleanupDownload();
            recordHandler.cleanupDownload();

            if (state == DownloadState.sDone) {
                done();
            }
        }
        catch (Throwable rx) {
            LOG.error(rx, "Unexpected error while cleaning up device file reservation");
        }
    }

    private void mediaFileDeleted() throws IOException {
        // Handlers are cleaned up before the record handler is told the media file is gone.
        cleanupDownload();
        recordHandler.mediaFileDeleted();
    }

    public void abandon(AbandonCause cause) {
        // Queued rather than run directly, so it can be called from any thread; the effect depends
        // on the state when the event runs.
        addEvent(() -> {
            doAbandon(cause);
        });
    }

    // event thread
    private void doAbandon(AbandonCause cause) {
        // An active transfer (downloading, pausing or paused) is mothballed when
        // isSuitableForMothballing allows. Otherwise the content downloader is told to abandon,
        // and the final step waits for its contentDownloadAbandoned callback. States already
        // winding down ignore the request, and terminal states do nothing. A held mothball is
        // handed back or released, and any other state is abandoned at once.
        LOG.info("doAbandon: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
        switch (state) {
        case sDownloading:
        case sPausing:
        case sPaused:
            abandonCause = cause;
            // downloadedOffsetKnown is false here because the pipe may still be moving;
            // mothballOrAbandonPausedDownload repeats the check with true after it has paused.
            if (isSuitableForMothballing(cause, false)) {
                switch (state) {
                case sDownloading:
                    // A running pipe must pause first; contentDownloadPaused in sMothballing then
                    // finishes the mothball.
                    state = DownloadState.sMothballing;
                    contentDownloader.pause(PauseCause.Mothballing);
                    break;
                case sPausing:
                    // A pause is already pending, so only the target changes: its pause callback
                    // will mothball instead of pausing.
                    state = DownloadState.sMothballing;
                    break;
                case sPaused:
                    mothballOrAbandonPausedDownload();
                    break;
                default:
                    break;
                }
            }
            else {
                state = DownloadState.sAbandoning;
                contentDownloader.abandon(cause);
            }
            break;
        case sCancelling:
            state = DownloadState.sAbandoning; // Prioritise a failure over a cancellation
            break;
        case sAbandoning:
            LOG.info("Ignoring abandon(%s) as already abandoning", cause);
            break;
        case sMothballing:
            LOG.info("Ignoring abandon(%s) as already mothballing", cause);
            break;
        case sDone:
        case sAbandoned:
        case sMothballed:
        case sDeletedDuplicate:
        case sCancelled:
            break;
        case sWaitingMothballed:
            this.abandonCause = cause;
            mothballOrAbandonMothballedDownload();
            break;
        default:
            // States such as sWaiting and sReservingSpace have no running pipe to wait for, so the
            // download is finalised immediately.
            abandoned(cause);
        }
    }

    // event thread
    private void abandoned(AbandonCause cause) {
        // Audits abandoned media downloads through getAbandonAuditEntry, and only logs a failed
        // audit. A restartable cause resets progress to zero, returns to sWaiting, cleans up and
        // queues a fresh start. Any other cause ends in sAbandoned with the cause kept for status.
        if (fileType.isMedia()) {
            AuditContext auditContext = getAbandonAuditEntry(cause);
            if (auditContext != null) {
                try {
                    logic.auditLogic().log(auditContext);
                }
                catch (Throwable t) {
                    LOG.error(t, "Abandon audit failed");
                }
            }
        }
        if (cause.canRestart()) {
            LOG.info("abandoned download due to %s attempting to restart", cause);
            progress.resetDone();
            state = DownloadState.sWaiting; // Set back to waiting so download can restart
            cleanupDownload();
            startAsync(false);
        }
        else {
            state = DownloadState.sAbandoned;
            abandonCause = cause;
            cleanupDownload();
            updateStatus(progress);
        }
    }

    private boolean isSuitableForMothballing(AbandonCause abandonCause, boolean downloadedOffsetKnown) {
        // All conditions must hold: a mothballer that is enabled, and a cause that allows
        // mothballing (a null cause passes). In addition, either a fresh download whose file type
        // has unique names and whose content downloader agrees, or a held mothball that is still
        // restorable.
        if (mothballer == null) {
            return false; // No mothballer
        }
        if (!mothballer.isEnabled()) {
            return false; // Mothballing not enabled
        }
        if (abandonCause != null && !abandonCause.canMothball()) {
            return false; // Cause not suitable for mothballing
        }
        if (mothballedDownload == null) {
            if (!fileType.hasUniqueFileName()) {
                return false; // Filename not unique
            }
            if (!contentDownloader.isSuitableForMothballing(downloadedOffsetKnown)) {
                return false; // Not suitable for mothballing
            }
        }
        else {
            if (mothballedDownload.isRestorable() == false) {
                return false; // Cannot mothball a mothballed file if that file has already failed restoration
            }
        }
        return true;
    }

    private void mothballOrAbandonPausedDownload() {
        // Called once the pipe is paused. It either abandons through the content downloader, whose
        // callback completes the abandon, or packs both handlers' state and the elapsed time into
        // a MothballedDownload, hands it to the mothballer and ends in sMothballed.
        if (!isSuitableForMothballing(abandonCause, true)) {
            state = DownloadState.sAbandoning;
            contentDownloader.abandon(abandonCause);
        }
        else {
            MothballedDownload mothball = MothballedDownload.create(logic, device, localFilename, remoteFilename, fileSize,
                    recordHandler.mothball(), contentDownloader.mothball(), elapsedTime);
            mothballer.mothballDownload(mothball);
            state = DownloadState.sMothballed;
            updateStatus(progress);
        }
    }

    private void mothballOrAbandonMothballedDownload() {
        // The held mothball was never restored, so it is handed back to the mothballer as it is.
        // When that is not allowed, it is released asynchronously and mothballedDownloadReleased
        // finishes the abandon.
        if (!isSuitableForMothballing(abandonCause, true)) {
            state = DownloadState.sAbandoning;
            startReleaseMothballedDownload(abandonCause);
        }
        else {
            mothballer.mothballDownload(mothballedDownload);
            mothballedDownload = null;
            state = DownloadState.sMothballed;
            updateStatus(progress);
        }
    }

    private void reserveSpace() throws FileStoreUnavailableException, FilesystemFull, FileDeletedException, FileStoreLockException {
        // Status is pushed before and after reserving, so sReservingSpace is visible while the
        // record handler reserves space and locks the file; failures propagate to initDownload.
        state = DownloadState.sReservingSpace;
        progress(progress);
        recordHandler.reserveSpaceAndLockFile();
        progress(progress);
    }

    public void cancel(AuditSession auditSession) {
        // An active download audits the cancel, enters sCancelling and asks the pipe to abandon;
        // the file is deleted when contentDownloadAbandoned arrives in sCancelling. A held
        // mothball is released, with deletion in mothballedDownloadReleased. A waiting download is
        // cancelled and deleted immediately.
        addEvent(() -> {
            LOG.info("cancel: state=%s, file=%s", state, remoteFilename);
            switch (state) {
            case sDownloading:
            case sPausing:
            case sPaused:
                beginCancellation(auditSession);
                contentDownloader.abandon(DownloadStatus.AbandonCause.Cancelling);
                updateStatus(progress);
                break;
            case sCancelling:
                LOG.info("Ignoring cancel for cancelling download: %s", this);
                break;
            case sAbandoning:
                LOG.info("Ignoring cancel for abandoning download: %s", this);
                break;
            case sMothballing:
                LOG.info("Ignoring cancel for mothballing download: %s", this);
                break;
            case sMothballed:
            case sDone:
            case sAbandoned:
            case sDeletedDuplicate:
            case sCancelled:
                LOG.info("Ignoring cancel for terminated download: %s", this);
                break;
            case sWaitingMothballed:
                // The device file is restored from the mothball record before beginCancellation
                // reads getMediaFile for its audit.
                recordHandler.restoreDeviceFileFromMothball(mothballedDownload.getFileRecord());
                beginCancellation(auditSession);
                startReleaseMothballedDownload(DownloadStatus.AbandonCause.Cancelling);
                updateStatus(progress);
                break;
            case sWaiting:
            	// The result is ignored; the handler is initialised before beginCancellation,
            	// whose audit reads getMediaFile from the record handler.
            	recordHandler.initDownload();
            	beginCancellation(auditSession);
            	delete();
            	updateStatus(progress);
            	break;
            default:
            	//NOOP
            	break;
            }
        });
    }

    // event thread
    private void startReleaseMothballedDownload(AbandonCause cause) {
        // The release runs asynchronously, and its completion is queued back onto the event thread
        // through mothballedDownloadReleased with the same cause.
        mothballedDownload.releaseAsync(cause.toString(), () -> mothballedDownloadReleased(cause));
    }

    // event thread
    private void beginCancellation(AuditSession auditSession) {
        // Audits with the caller's session rather than the download's own, then records Cancelling
        // as the abandon cause before switching to sCancelling.
        logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession).withAffectedVideo(getMediaFile()).
                withAffectedDevice(device).withLocation(deviceController.getAuditLocation()),
                AuditTemplateType.DOWNLOAD_CANCEL);
        LOG.info("Cancelling download of %s [%s]", remoteFilename, state);
        abandonCause = AbandonCause.Cancelling;
        state = DownloadState.sCancelling;
    }

    // event thread
    private void delete() throws IOException {
        // Only sCancelling, sDeleting and sDeletingDuplicate are valid. Any other state throws an
        // Error, which dispatchEvents turns into an Error abandon. After the deleter runs, each
        // state maps to its terminal result: cancelled, deleted duplicate, or done.
        progress(progress);
        switch (state) {
        case sCancelling:
        case sDeleting:
            break;
        case sDeletingDuplicate:
            // Duplicates are audited under the system session before the file is removed.
            logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession().
                    withAffectedVideo(getMediaFile()).withSafeAffectedDevice(device).withLocation(deviceController.getAuditLocation()),
                    AuditTemplateType.FOOTAGE_DELETE_DUPLICATE);
            break;
        default:
            throw new Error("Invalid state for deleting file " + state);
        }

        doDelete();

        switch (state) {
        case sCancelling:
            // A cancelled media file also has its handlers cleaned up, and the record handler is
            // told the file is gone.
            if (fileType.isMedia()) {
                mediaFileDeleted();
            }
            state = DownloadState.sCancelled;
            break;
        case sDeletingDuplicate:
            state = DownloadState.sDeletedDuplicate;
            break;
        case sDeleting:
            // The terminal transition in dispatchEvents then calls cleanupDownload, which reports
            // done() for this state.
            state = DownloadState.sDone;
            LOG.info("Download process complete for %s", remoteFilename);
            break;
        default:
            break;
        }
    }

    public boolean requiresBandwidthToRun() {
        return state.getRequiresBandwidthToRun();
    }

    // event thread
    private void done() {
        // updatingDatabase is raised while logic records the completion and cleared even if that
        // throws.
        updatingDatabase = true;
        progress(progress);
        try {
            logic.downloadCompleted(this);
        }
        finally {
            updatingDatabase = false;
        }
    }

    @Override
    @Deprecated // Don't use Progress Object
    public void progress(Progress p) {
        // Called by Progress on each change as well as internally; the device controller is only
        // told when updateStatus reports a change and updates are enabled.
        if (updateStatus(p) && updateDeviceControllerStatus) {
            deviceController.setDownloadStatus(status);
        }
    }

    public void updateDeviceStatus() {
        // Unlike progress, always pushes the status when updates are enabled, even if it did not
        // change.
        updateStatus(progress);
        if (updateDeviceControllerStatus) {
            deviceController.setDownloadStatus(status);
        }
    }

    private boolean updateStatus(Progress p) {
        // A null Progress, as after completion, gives a null percentage.
        Integer currentPercentDone = p == null ? null : p.getPercentDone();
        Integer totalPercentDone = totalProgress == null ? null : totalProgress.getPercentDone();
        DownloadStatus status = new DownloadStatus(state, remoteFilename, isQueued(), currentPercentDone, analysing, updatingDatabase, abandonCause, pauseCause, totalPercentDone);
        // The previous status decides whether this one is worth pushing; it is replaced either
        // way.
        boolean update = status.updateRequired(this.status);
        this.status = status;
        return update;
    }

    private void fatalError(AbandonCause abandonCause) {
        // When already abandoning, the pipe's abandon callback is not awaited and the download is
        // finalised at once; otherwise doAbandon takes the usual path.
        if (state != DownloadState.sAbandoning) {
            doAbandon(abandonCause); // Abandon to clean up pipes etc
        }
        else {
            abandoned(abandonCause); // Abandon moved to failed
        }
    }

    public Device getDevice() {
        return device;
    }

    public DeviceController getDeviceController() {
        return deviceController;
    }

    @Override
    public String toString() {
        return String.format("Download: [%s] - %s", state, localFilename);
    }

    public boolean isMedia() {
        return fileType.isMedia();
    }

    public VideoFile getMediaFile() { // Does not acquire lock onto video file
        DeviceFile deviceFile = recordHandler.getDeviceFile();
        // Non-video device files give null.
        return deviceFile instanceof VideoFile ? (VideoFile)deviceFile : null;
    }

    public AuditLocation getLocation() {
        return deviceController.getAuditLocation();
    }

    public DownloadStatus getStatus() {
        // Built on first request if no update has run yet.
        if (status == null) {
            updateStatus(progress);
        }
        return status;
    }

    public String getRemoteFilename() {
        return remoteFilename;
    }

    public AbandonCause getAbandonCause() {
        return abandonCause;
    }

    public boolean isConnectionFailed() {
        // True only for a connection failure that ended the download, whether abandoned or
        // mothballed.
        return (state == DownloadState.sAbandoned || state == DownloadState.sMothballed) && abandonCause == AbandonCause.ConnectionFailed;
    }

    public DownloadState getState() {
        return state;
    }

    public boolean isTerminated() {
        return state.isTerminal();
    }

    public void pause(PauseCause cause) {
        // From sDownloading the pipe is asked to pause, and the state stays sPausing until
        // contentDownloadPaused arrives. States already stopping or stopped ignore the request,
        // and other states are logged as unexpected.
        addEvent(() -> { // Non blocking
            LOG.info("pause: state=%s, file=%s", state, remoteFilename);
            switch (state) {
            case sDownloading:
                state = DownloadState.sPausing;
                contentDownloader.pause(cause);
                break;
            // These transitions are no-ops
            case sCancelling:
            case sAbandoning:
            case sMothballing:
            case sAbandoned:
            case sMothballed:
            case sCancelled:
                break;
            default:
                LOG.warn("Unexpected pause(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    public void startAsync(boolean deviceHasFailedDownloads) {
        // Marks the download running unless it has terminated. It then resumes a paused pipe,
        // resumes or abandons a held mothball, or begins a fresh download from sWaiting. The
        // failure flag only changes the log message.
        addEvent(() -> { // Non blocking
            LOG.info("startAsync%s: state=%s, file=%s", deviceHasFailedDownloads ? " after failure" : "", state, remoteFilename);
            if (!state.isTerminal()) {
                running = true;
            }
            switch (state) {
            case sPaused:
                download();
                break;
            // These transitions are no-ops
            case sCancelling:
            case sAbandoning:
            case sMothballing:
            case sCancelled:
                break;
            case sWaitingMothballed:
                resumeMothballed();
                break;
            case sWaiting:
                initDownload();
                break;
            default:
                LOG.warn("Unexpected startAsync(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    // device I/O thread
    @Override
    public synchronized void contentDownloadPaused(PauseCause cause) {
        // The pipe's pause confirmation. It completes a pause and records its cause, or finishes a
        // pending mothball; while cancelling or abandoning it is ignored, and their abandon
        // callback finishes the work.
        addEvent(() -> {
            LOG.info("contentDownloadPaused: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
            switch (state) {
            case sPausing:
                state = DownloadState.sPaused;
                pauseCause = cause;
                break;
            case sCancelling:
            case sAbandoning:
                break;
            case sMothballing:
                mothballOrAbandonPausedDownload();
                break;
            default:
                LOG.warn("Unexpected downloadPipePaused() in state %s", state);
            }
        });
    }

    // device I/O thread
    @Override
    public synchronized void contentDownloadAbandoned(AbandonCause cause) {
        // Finishes an abandon in any active or winding-down state, including one begun for
        // mothballing; in sCancelling the cancel is completed by deleting the file.
        addEvent(() -> {
            LOG.info("downloadPipeAbandoned: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
            switch (state) {
            case sDownloading:
            case sPausing:
            case sPaused:
            case sAbandoning:
            case sMothballing:
                abandoned(cause);
                break;
            case sCancelling:
                LOG.info("DownloadPipe cancelled");
                delete();
                break;
            case sMothballed:
                break;
            default:
                LOG.warn("Unexpected downloadPipeAbandoned(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    private synchronized void mothballedDownloadReleased(AbandonCause cause) {
        // Runs on whatever thread completed the release and only queues an event. The event clears
        // the held mothball, then completes a cancel by deleting, completes an abandon, or returns
        // a waiting download to sWaiting for a fresh attempt.
        addEvent(() -> {
            LOG.info("mothballed released: state=%s, file=%s", state, remoteFilename);
            mothballedDownload = null;
            switch (state) {
            case sCancelling:
                LOG.info("Mothballed download cancelled");
                delete();
                break;
            case sAbandoning:
                abandoned(cause);
                break;
            case sWaitingMothballed:
                state = DownloadState.sWaiting; // Return state to sWaiting so a download attempt can be made directly
                break;
            default:
                LOG.warn("Unexpected mothballedDownloadReleased(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    // device I/O thread
    @Override
    public synchronized void contentDownloadComplete() {
        // A completed transfer wins over a pending pause, cancel, abandon or mothball. The bytes
        // not yet counted are reported (100000 - 99000 = 1000), and the download is completed.
        addEvent(() -> {
            LOG.info("downloadPipeCompleted: state=%s, file=%s", state, remoteFilename);
            switch (state) {
            case sDownloading:
            case sPausing:
            case sCancelling:
            case sAbandoning:
            case sMothballing:
                recordBytesReceived(fileSize - progress.getDone());
                completeAndCleanup();
                break;
            default:
                LOG.warn("Unexpected downloadPipeCompleted(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    // event thread
    private void completeAndCleanup() throws IOException {
        // A listener that wants a never-ending download gets a restart from the beginning instead
        // of a completion, if the content downloader can reset. A failure while saving the record
        // abandons with Error; otherwise the file goes through sDeleting to sDone and progress is
        // dropped.
        if (terminatedListener.wantNeverEndingDownload() && contentDownloader.canResetDownloadToBeginning()) {
            restartDownloadFromBeginning();
            return;
        }
        try {
            complete();
        }
        catch (Throwable t) {
            LOG.error(t, "Error completing download; abandoning: file=%s", remoteFilename);
            abandoned(AbandonCause.Error);
            return;
        }
        state = DownloadState.sDeleting;
        delete();
        progress = null;
    }

    // event thread
    private void restartDownloadFromBeginning() {
        // The same reset as a restartable abandon, plus rewinding the content downloader before
        // the new start is queued.
        progress.resetDone();
        state = DownloadState.sWaiting; // Set back to waiting so download can restart
        cleanupDownload();
        contentDownloader.resetDownloadToBeginning();
        LOG.info("Restart never ending download");
        startAsync(false);
    }

    // device I/O thread
    @Override
    public void contentDownloadBytesReceived(long totalDownloaded) {
        addEvent(() -> {
            switch (state) {
            case sDownloading:
            case sPausing:
            case sCancelling:
            case sAbandoning:
            case sMothballing:
                // totalDownloaded is cumulative, so the difference from the current done count
                // goes to the byte listener and into progress: done 4000 and total 6500 give 2500.
                long bytesDelta = totalDownloaded - progress.getDone();
                recordBytesReceived(bytesDelta);
                progress.incrementDone(bytesDelta);
                break;
            default:
                LOG.warn("Unexpected downloadPipeProgress(): state=%s, file=%s", state, remoteFilename);
                break;
            }
        });
    }

    private void recordBytesReceived(long bytesDownloaded) {
        // The listener gets the device's last known location with each delta; nothing happens
        // until setup supplies a listener.
        DownloadByteReceivedListener listener = this.onBytesReceived;
        if (listener != null) {
            listener.downloadBytesReceived(getDownloadLocation(), bytesDownloaded);
        }
    }

    static AuditContext makeAbandonAuditContext(String remoteFilename, String cause, long position, long size, Device device, StopWatch downloadTime, StopWatch elapsedTime, AuditLocation location) {
        // The arguments are file name, cause, bytes done, and percentage done by integer division
        // (25000 of 100000 gives 25). Then come both stopwatches and bits per second, computed as
        // in getLogAuditComponents. The system session is used.
        return new AuditContext(new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM)
                .withAffectedDevice(device)
                .withLocation(location),
                new AuditTemplateTypeWithArgs(AuditTemplateType.DOWNLOAD_ABANDONED,
                        List.of(remoteFilename, cause, position, (position * 100) / size, downloadTime, elapsedTime, Math.round((position * 8000) / Math.max(1, downloadTime.getMs())))));
    }

    private enum RunState {
        /**
         * IDLE means no run is submitted; SCHEDULED means a run is submitted or waiting for setup;
         * RUNNING means a pass is draining; RUNNING_RUN_AGAIN means an event arrived during the
         * pass, so another pass follows.
         */
        IDLE, SCHEDULED, RUNNING, RUNNING_RUN_AGAIN;
    }

    public interface DownloadByteReceivedListener {

        void downloadBytesReceived(AuditLocation downloadLocation, long bytesReceived); // called from event thread

    }

    public interface DownloadCompletionListener {

        void downloadStopped(DownloadImpl download, boolean terminated); // called on event thread

    }

    /**
     * Work run on the event thread; exceptions it throws become an abandon in dispatchEvents.
     */
    public static interface DownloadEvent {
        void handle() throws IOException, FileDeletedException;
    }

    /**
     * Caught by dispatchEvents and treated as a lost connection, like a socket timeout.
     */
    protected static class DeviceIOException extends IOException {

        private static final long serialVersionUID = 1L;

        public DeviceIOException(String msg, Throwable cause) {
            super(msg, cause);
        }

    }

    public PipeController unitTest_getPipeController() {
        // Exposes the content downloader's current pipe controller for tests.
        return this.contentDownloader.unitTest_getCurrentPipeController();
    }

}
