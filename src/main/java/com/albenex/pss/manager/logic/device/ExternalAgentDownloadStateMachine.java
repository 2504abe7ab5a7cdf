/*
 * Downloads the files a device reports through an external agent, and deletes them from the device
 * once they have been downloaded. The code tracks which files need downloading, deleting or
 * ignoring, groups their downloads into a batch, and reacts to streaming, agent session changes
 * and failures. A DownloadState value decides what each pass does. The owning device state machine
 * calls createMediaFileRecordsIfRequired and then downloadIfRequired, and a true result from
 * either means the device must keep waiting. Download, batch and fetch callbacks arrive on
 * DownloadListener and are passed through stateMachine.execute before they touch downloadState,
 * downloadBatch or per-file data, and follow-up passes are requested with stateMachine.kick.
 * Upload, delete and signature requests go to the agent through controller.sendCommand, and their
 * completion callbacks update the file's DownloadFileData.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.download.DownloadFileData;
import com.albenex.pss.manager.logic.device.download.DownloadFileDataStore;
import com.albenex.pss.manager.logic.device.download.DownloadMediaRecordUpdater;
import com.albenex.pss.manager.logic.devicegroup.BandwidthRuleLogic;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupController;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadBatchListener;
import com.albenex.pss.manager.logic.download.DownloadBatchStatus;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadManager;
import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.DownloaderFileFetchInitiator;
import com.albenex.pss.manager.logic.download.ExternalAgentDownloadFileFetchInitiator;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.model.monitor.DeviceDownloadCommsWarning;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiLocationAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * One instance belongs to one ExternalAgentDeviceStateMachine. The only explicit lock it takes is
 * on the current DownloadBatch, held while new downloads are added to it.
 */
public class ExternalAgentDownloadStateMachine {
    private static final int DOWNLOAD_DELETE_SLUG = 0;

    /**
     * NONE is idle. RUNNING and PAUSED both mean a batch exists, and PAUSED is used while the
     * device streams. ABANDONING waits for an abandoned batch to report that it has finished.
     * FAILED holds the device after a batch ended with errors, until a retry, cancel, abandon or
     * the auto-retry timer moves it back to NONE.
     */
    private enum DownloadState {
        NONE,
        RUNNING,
        PAUSED,
        ABANDONING,
        FAILED
    }

    private static final Log LOG = Log.makeLog();

    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    /**
     * An empty setting is stored as null through defaultIfEmpty, so the record updater sees either
     * a real prefix or null.
     */
    private final String autoDeleteFootageUserPrefix;
    /**
     * Read once at construction. DownloadListener only asks for never-ending downloads when this
     * is set and the file is media.
     */
    private final boolean neverEndingDownloadMode;
    private final ExternalAgentDeviceStateMachine stateMachine;
    private final DownloadManager downloadManager;
    private final BandwidthRuleLogic bandwidthRuleLogic;

    /**
     * Created on the first pass that has files to download, and reused while it exists.
     * batchStateChanged sets it back to null once the batch reports finished, so the next
     * initiation builds a new batch.
     */
    private DownloadBatch downloadBatch;
    private DownloadState downloadState = DownloadState.NONE;
    /**
     * One Progress is shared by every download in a batch. A new one is made only when a batch
     * starts from idle, and it is nulled when the batch finishes or fails.
     */
    private Progress totalDownloadProgress;
    /**
     * Set by connected() so that one FAILED batch is retried automatically after a reconnect.
     * Cleared by that automatic restart, by any idle pass of downloadIfRequired, and by
     * abandonFailedDownloadsRequested.
     */
    private boolean retryFailedDownloads;

    /**
     * This is null before the first pass and again after cleanupDownloads, so the next computed
     * mode always counts as a change.
     */
    private FileDownloadMode downloadMode; // how is the agent currently configured to download
    /**
     * While true, no media records are created for newly reported files. It is set when failed
     * downloads are abandoned while docked, and cleared on connect, on cleanup, or as soon as the
     * device is seen undocked.
     */
    private boolean ignoreNewFiles;
    /**
     * The session establishment count last adopted from the agent session. Upload and signature
     * commands are only sent while the live session still has this count.
     */
    private int sessionEstablishmentCount;
    /**
     * Set on connect and whenever a new agent session is adopted. It is passed to the file store
     * so that volatile downloads get restarted, and it stays set until the store reports that no
     * restart is awaited.
     */
    private boolean restartVolatileFileDownloads;
    private ScheduledFuture<?> downloadAutoRetryTimer;

    private final DownloadFileDataStore fileData;

    /**
     * Delays deletion of the latest recording until currentRecordingExpiryTime. The timer and the
     * instant are always set and cleared together.
     */
    private ScheduledFuture<?> expireRecordingTimer;
    private Instant currentRecordingExpiryTime;

    public ExternalAgentDownloadStateMachine(ExternalAgentDeviceStateMachine stateMachine,
            ExternalAgentDeviceController controller, Logic logic) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
        this.downloadManager = logic.getDownloadManager();
        this.bandwidthRuleLogic = logic.dependencyResolver().getInstanceOf(BandwidthRuleLogic.class);
        // Empty strings become null here, so later code only has to test for null.
        this.autoDeleteFootageUserPrefix = StringUtil.defaultIfEmpty(logic.getInitSettings().getAutoDeleteFootageUserPrefix(), null);
        this.neverEndingDownloadMode = logic.getInitSettings().getNeverEndingDownloadMode();
        this.fileData = new DownloadFileDataStore();
    }

    /**
     * Resets the per-connection flags. After a reconnect, new files get records again, volatile
     * downloads are restarted, and one failed batch may be retried automatically.
     */
    public void connected() {
        this.ignoreNewFiles = false;
        this.restartVolatileFileDownloads = true;
        this.retryFailedDownloads = true;
    }

    /**
     * Runs the quick-reconnect check, which may mark every file on the device as already handled
     * before any records are created.
     */
    public void attachedController() {
        skipDownloadOfMetadataFilesIfQuickUnassignedReconnect();
    }

    boolean isFailed() {
        return this.downloadState == DownloadState.FAILED;
    }

    void shutdown() {
        // Applies shutdown to every tracked file record.
        fileData.apply(DownloadFileData::shutdown);
    }

    void prioritiseDownloadRequested(DownloadImpl download) {
        // The field is copied to a local so that the null check and the call use the same batch,
        // even if a callback clears the field in between.
        DownloadBatch b = downloadBatch;
        if (b != null)
            b.prioritiseDownloads(CollectionUtil.singletonListOrEmpty(b.findEntry(download)));
    }

    /**
     * Returns null when no batch exists, which means nothing for this video file is being
     * downloaded.
     */
    DownloadImpl findDownloadForVideoFile(VideoFile vf) {
        DownloadBatch b = downloadBatch;
        if (b != null)
            return b.findDownloadForVideoFile(vf);
        return null;
    }

    void cancelDownloadRequested(DownloadImpl download, AuditSession auditSession) {
        // A single cancellation only acts while RUNNING. In any other state the request is dropped
        // here, and a FAILED batch is cancelled through cancelDownloadsRequested instead.
        if (this.downloadState == DownloadState.RUNNING) {
            download.cancel(auditSession);
        }
    }

    void cancelDownloadsRequested(AuditSession auditSession) {
        LOG.info("DEV %s cancelDownloadsRequested in download state %s", controller.getDid(), this.downloadState);
        // This only has an effect in FAILED: every file is cancelled and the state returns to
        // NONE.
        restartFailedDownloads("cancel downloads", fd -> fd.cancel(auditSession));
    }

    /**
     * The auto flag only changes the log text. Both the manual path and the auto-retry timer reset
     * each file through retry.
     */
    void retryDownloadsRequested(boolean auto) {
        LOG.info("DEV %s retryDownloadsRequested (%s) in download state %s", controller.getDid(), auto ? "auto" : "manual",
                this.downloadState);
        restartFailedDownloads("retry downloads", DownloadFileData::retry);
    }

    void abandonFailedDownloadsRequested() {
        LOG.info("DEV %s abandonFailedDownloadsRequested in download state %s", controller.getDid(), this.downloadState);
        // Being docked keeps new files from getting media records straight away, and clearing the
        // retry flag stops a reconnect from automatically undoing the abandonment.
        ignoreNewFiles = controller.isDocked();
        retryFailedDownloads = false;
        restartFailedDownloads("abandon downloads", DownloadFileData::userAbandoned);
    }

    /**
     * True when any file still waiting for download is a media file.
     */
    boolean hasPendingMedia() {
        return fileData.getFilesAwaitingDownload().stream().anyMatch(DownloadFileData::isMedia);
    }

    /**
     * Does nothing unless the state is FAILED. Otherwise it returns to NONE, updates every file,
     * clears the device warning and the auto-retry timer, then kicks so that the next
     * downloadIfRequired pass can start a new batch.
     */
    private void restartFailedDownloads(String reason, Consumer<DownloadFileData> fdUpdate) {
        if (this.downloadState == DownloadState.FAILED) {
            this.downloadState = DownloadState.NONE;
            fileData.apply(fdUpdate);
            controller.getController().clearCannotDownloadWarning();
            stopDownloadAutoRetryTimer();
            stateMachine.kick(reason);
        }
    }

    /**
     * Same reset as restartFailedDownloads with retry applied to each file, but with no kick.
     * Callers continue themselves: downloadIfRequired falls into its NONE case in the same pass,
     * and batchStateChanged kicks in its finally block.
     */
    private void autoRestartFailedDownloadsAfterReconnect() {
        assert this.downloadState == DownloadState.FAILED;
        LOG.info("DEV %s autoRestartFailedDownloadsAfterReconnect in download state %s", controller.getDid(), this.downloadState);
        retryFailedDownloads = false;
        this.downloadState = DownloadState.NONE;
        fileData.apply(DownloadFileData::retry);
        controller.getController().clearCannotDownloadWarning();
        stopDownloadAutoRetryTimer();
    }

    boolean isControllingDeviceStatus() {
        // A state other than NONE means this class is responsible for the device's session status.
        return !isIdle();
    }

    boolean isIdle() {
        return this.downloadState == DownloadState.NONE;
    }

    void garbageFileRecords() {
        // The flag tells the store whether the machine is out of its idle state when stale file
        // records are removed.
        this.fileData.garbageFileRecords(controller.getFiles(), this.downloadState != DownloadState.NONE);
    }

    boolean checkIfAwaitingRecordingCompletionBeforeGoingIdle() {
        // The device is held while it is undocked, in BOOKMARKED mode, and its current recording
        // is bookmarked. The session status shows whether that recording is still in progress or
        // has stopped and is waiting to complete.
        if (!controller.isDocked() && this.fileData.isCurrentRecordingBookmarked() && this.downloadMode == FileDownloadMode.BOOKMARKED) {
            if (controller.isRecording()) {
                getStatus().setSessionStatus(DeviceStatus.Session.BookmarkedRecordingInProgress, false);
            } else {
                getStatus().setSessionStatus(DeviceStatus.Session.AwaitingRecordingCompletion, false);
            }
            return true;
        }
        return false;
    }

    /**
     * Brings the file records up to date with the agent. A true result tells the caller to wait,
     * for example while abandoning, while a mode change is pending, while disconnected, before a
     * new session is established, while a download restart is awaited, or while slow actions run.
     */
    boolean createMediaFileRecordsIfRequired() {
        if (this.downloadState == DownloadState.ABANDONING)
            return true; // wait until transfers all done

        // A mode change is handled first. If the store needs time to act on it, downloadMode is
        // left at its old value and the same change is tried again on the next pass.
        FileDownloadMode newDownloadMode = computeDownloadMode();
        if (newDownloadMode != this.downloadMode) {
            if (downloadModeChanged(newDownloadMode))
                return true; // wait until download policy change processed
        }

        final ExternalAgentSession session = controller.getAgentSession();
        if (session == null) // must be disconnected
            return true;

        // A new session is only adopted once its initial status has arrived. Adopting it also
        // forces volatile downloads to restart. For example, with a stored count of 3 and a live
        // count of 4, the pass waits until status is present, then sets the restart flag and
        // stores 4.
        int seCount = session.getSessionEstablishmentCount();
        if (seCount != this.sessionEstablishmentCount) {
            if (!session.haveInitialStatus())
                return true; // wait until new session has been established
            this.restartVolatileFileDownloads = true;
            this.sessionEstablishmentCount = seCount;
        }

        // ignoreNewFiles only holds while the device stays docked.
        if (ignoreNewFiles && !controller.isDocked()) {
            ignoreNewFiles = false;
        }

        // create FileData objects if required; apply changes to existing ones
        updateFileDataFromAgentRecords();

        // check for download restarts and bookmark changes
        DownloadFileDataStore.FileDataUpdateResult updateResults = this.fileData.checkForDownloadRestartsAndBookmarkChanges(
                this.restartVolatileFileDownloads,
                this.downloadState != DownloadState.NONE,
                this.downloadMode, logic.getInitSettings().isWirelessOffloadImagesOnly());

        // Downloads the store asks to prioritise are only reordered when a batch exists to reorder
        // them in.
        if (updateResults.downloadsToPrioritise != null && this.downloadBatch != null)
            this.downloadBatch.prioritiseDownloads(updateResults.downloadsToPrioritise);

        // Slow record work is handed to executeSlowAction. The final return reports whether such
        // work is still running, so the device waits for it.
        DownloadMediaRecordUpdater recordUpdater = new DownloadMediaRecordUpdater(
                this.logic, controller, autoDeleteFootageUserPrefix,
                stateMachine::executeSlowAction);

        // Files whose bookmark status changed are saved before new records are created, and
        // complete() follows both steps.
        recordUpdater.saveFileNamesAsBookmarked(updateResults.fileNamesToSaveAsBookmarked);

        // create media records for new files
        if (!ignoreNewFiles) {
            // New media records are created according to the current downloadMode, which is why
            // any mode change was applied first.
            recordUpdater.processNewMediaRecords(this.fileData, this.downloadMode);
        }

        recordUpdater.complete();

        // The restart flag stays set across passes until the store reports that no restart is
        // awaited.
        if (!updateResults.awaitingDownloadRestart) {
            this.restartVolatileFileDownloads = false;
        }

        return updateResults.awaitingDownloadRestart || stateMachine.isRunningSlowActions();
    }

    /**
     * Skips the device's files only when every check passes: no operator is assigned, the device
     * is docked, it was last seen recently, no file records exist yet, every file is metadata, and
     * the total size is within the limit. Any failed check leaves the normal download path
     * unchanged.
     */
    private void skipDownloadOfMetadataFilesIfQuickUnassignedReconnect() {
        if (controller.getAgentAssignedOperator() != null)
            return;

        if (!controller.isDocked())
            return;

        DeviceController dc = controller.getController();
        Date lastSeenTime = dc.getLastSeenTime();
        if (lastSeenTime == null)
            return;

        // Returns when the last-seen time is older than now minus the allowed disconnect time.
        // With a 60 s limit, a device last seen 30 s ago goes on, and one last seen 90 s ago
        // returns here.
        if (DateUtil.isBefore(
                lastSeenTime,
                DateUtil.plusMillis(DateUtil.getNow(),
                        -1000L * this.logic.getInitSettings().getMaxDisconnectedSkipDownloadTimeSecs())))
            return;

        if (!this.fileData.isEmpty()) {
            LOG.info("%s: no skip downloads: already have file data !?", controller.getDid());
            return;
        }

        // Sizes are summed in a long. The loop stops at the first non-metadata file, so a single
        // media file disables the skip.
        long totalSize = 0;
        for (ExternalAgentFileAdto f : controller.getFiles()) {
            totalSize += f.size;
            String sanitizedFileName = FileUtil.sanitizeFilename(f.importFile);
            PssFileType fileType = PssFileType.fromFileName(sanitizedFileName);
            if (!fileType.isMetadata()) {
                LOG.info("%s: no skip downloads: non metadata file found %s", controller.getDid(), sanitizedFileName);
                return;
            }
        }

        if (totalSize > this.logic.getInitSettings().getMaxDisconnectedSkipDownloadSize()) {
            LOG.info("%s: no skip downloads: files too big (%s bytes)", controller.getDid(), totalSize);
            return;
        }

        LOG.info("%s: skipping download of %s files after quick unassigned reconnect", controller.getDid(), controller.getFiles().size());
        // Records must exist before ignoreAllFiles can mark them. Setting the mode to ALL means
        // that a computed ALL on the next pass is not treated as a change.
        updateFileDataFromAgentRecords(); // create tracking data for files
        fileData.ignoreAllFiles();
        this.downloadMode = FileDownloadMode.ALL;
    }

    private void updateFileDataFromAgentRecords() {
        // A null recording flag is treated as not recording through Boolean.TRUE.equals.
        this.fileData.updateFileDataFromAgentRecords(controller.getFiles(),
                controller.getDeviceType() == AgentDeviceType.pss, Boolean.TRUE.equals(controller.isRecording()),
                controller.isDocked());
    }

    /**
     * Returns true while the store still has to act on the change, and the new mode is stored only
     * once it returns false.
     */
    private boolean downloadModeChanged(FileDownloadMode newDownloadMode) {
        if (this.downloadMode != null)
            LOG.info("Download policy changed from %s to %s", this.downloadMode, newDownloadMode);

        if (fileData.downloadModeChanged(this.downloadState != DownloadState.NONE, this.downloadMode, newDownloadMode,
                logic.getInitSettings().isWirelessOffloadImagesOnly())) {
            return true;
        }

        this.downloadMode = newDownloadMode;
        return false;
    }

    /**
     * Runs the download stage of a pass, and returns true while downloads or deletions must hold
     * the device. An automatic restart at the top turns FAILED into NONE, so the same pass goes on
     * to initiate new downloads.
     */
    boolean downloadIfRequired() {
        if (this.retryFailedDownloads && this.downloadState == DownloadState.FAILED) {
            autoRestartFailedDownloadsAfterReconnect();
        }

        DeviceController device = controller.getController();
        switch (this.downloadState) {
        case NONE:
            // Reaching an idle pass ends the one automatic retry allowed per connection.
            this.retryFailedDownloads = false;
            // Initiation comes before deletion, and deletion before abandonment. In NONE,
            // abandonAllDownloadsIfRequired only clears the retry timer and the warning, then
            // returns false.
            if (initiateDownloadsIfRequired())
                return true;
            if (deleteFilesIfRequired())
                return true;
            if (abandonAllDownloadsIfRequired())
                return true;
            break;

        case RUNNING:
            // Streaming pauses the batch unless it holds image capture files. In that case the
            // batch is started again with the same image-capture flag that a new batch gets.
            if (device.isStreaming()) {
                if (!this.downloadBatch.hasImageCaptureFile()) {
                    this.downloadState = DownloadState.PAUSED;
                    this.downloadBatch.pause();
                } else {
                    LOG.info("DEV %s NOT pausing downloads during streaming due to image capture files", controller.getDid());
                    this.downloadBatch.start(false, true);
                }
            }

            // check for newly added downloads
            initiateDownloadsIfRequired();
            return true;

        case PAUSED:
            // if streaming finishes -> restart download batch
            if (!device.isStreaming()) {
                this.downloadState = DownloadState.RUNNING;
                this.downloadBatch.start(false, false);
            }

            // check for newly added downloads
            initiateDownloadsIfRequired();
            return true;

        // Both states hold the device. ABANDONING ends when the batch reports finished, and FAILED
        // ends through a retry, cancel, abandon or the auto-retry timer.
        case ABANDONING:
        case FAILED:
            return true;
        }
        return false;
    }

    String getStateString() {
        return this.downloadState.toString();
    }

    private boolean isRunning() {
        // PAUSED counts as running, because its batch still exists and can take more downloads.
        return this.downloadState == DownloadState.RUNNING || this.downloadState == DownloadState.PAUSED;
    }

    /**
     * Adds every file awaiting download to the current batch, or to a new one, and issues or
     * abandons pending upload commands. It returns true while a batch is running or paused, and
     * also after an error, which sets FAILED.
     */
    private boolean initiateDownloadsIfRequired() {
        assert this.downloadState == DownloadState.NONE || isRunning();

        // A device without the upload capability returns false straight away and leaves the state
        // unchanged.
        if (!controller.isCapableOf(ExternalAgentCapability.upload_file))
            return false;

        // When uploads are supported but not allowed, only files whose offload has been forced are
        // collected.
        final boolean forcedOffloadsOnly = !controller.isCapabilityAllowed(ExternalAgentCapability.upload_file);

        try {
            List<DownloadFileData> filesAwaitingDownload = this.fileData.getFilesAwaitingDownload(forcedOffloadsOnly);

            if (!filesAwaitingDownload.isEmpty()) {
                LOG.info("DEV %s initiating %s%s downloads%s", controller.getDid(), filesAwaitingDownload.size(),
                        isRunning() ? " more" : "", forcedOffloadsOnly ? " [forced]" : "");

                DeviceController devController = controller.getController();

                // A new Progress is only made for a batch that starts from idle. Downloads added
                // to a running batch add to the existing total.
                if (!isRunning()) {
                    // start a new batch
                    this.totalDownloadProgress = new Progress();
                }

                if (this.downloadBatch == null) {
                    this.downloadBatch = new DownloadBatch(controller.getController(), this.downloadManager, new DownloadListener(null));
                }
                // Bandwidth limits are applied to the batch on every pass, including passes with
                // nothing new, so that rate changes reach a running batch.
                setupDownloadBatch();

                boolean includesImageCaptureFiles = filesAwaitingDownload.stream()
                        .anyMatch(DownloadFileData::isImageCaptureFile);

                // The batch is locked while entries are added, and the BatchUpdate is closed by
                // try-with-resources when the loop ends.
                synchronized (this.downloadBatch) {
                    try (DownloadBatch.BatchUpdate batchAdd = this.downloadBatch.startUpdate()) {
                        // add downloads (without group dependencies)
                        for (DownloadFileData file : filesAwaitingDownload) {
                            DownloadImpl download = createDownload(devController, file, this.fileData.getTimeRangeFilter());

                            if (file.getPostBookmarkOffset() != null) {
                                download.setPostBookmark(file.getPostBookmarkOffset());
                            }

                            // A cancellation requested before this download object existed is
                            // applied now.
                            if (file.isCancellationRequested()) {
                                download.cancel(file.getCancelAuditSession());
                            }

                            if (file.isImageCaptureFile()) {
                                download.setImageCaptureFile();
                            }

                            // A download is queued with priority when its group is prioritised and
                            // bookmarked, or when it is an image capture file. The returned entry
                            // is kept on the file, and the dependency loop below needs it.
                            file.downloadCreated(batchAdd.addDownload(download,
                                    file.getVideoFileGroup().isPrioritisedAndBookmarked() || file.isImageCaptureFile()));
                        }
                        // add dependencies (requires all downloads to be in batch)
                        for (DownloadFileData file : filesAwaitingDownload) {
                            // Dependencies are added in a second loop because both entries must
                            // already be in the batch. Files listed as prerequisites that have no
                            // entry are skipped.
                            for (DownloadFileData fd : file.getDownloadAfter()) {
                                if (fd.getDownloadEntry() != null) {
                                    batchAdd.addDownloadDependency(fd.getDownloadEntry(), file.getDownloadEntry());
                                }
                            }
                        }
                    }
                }

                // A batch starting from idle: streaming without image capture files gives PAUSED
                // and start(true, false), streaming with them gives RUNNING and start(false,
                // true), and no streaming gives RUNNING and start(false,
                // includesImageCaptureFiles).
                if (!isRunning()) {
                    // did a new batch
                    DeviceController dc = controller.getController();
                    boolean streaming = dc.isStreaming();
                    if (streaming) {
                        this.downloadState = !includesImageCaptureFiles? DownloadState.PAUSED : DownloadState.RUNNING;
                        dc.getStatus().setSessionStatus(DeviceStatus.Session.Streaming, false);
                    } else {
                        this.downloadState = DownloadState.RUNNING;
                    }
                    this.downloadBatch.start(streaming && !includesImageCaptureFiles, includesImageCaptureFiles);
                }
            } else if (this.downloadBatch != null) {
                setupDownloadBatch();
            }

            // Upload commands are only sent while RUNNING and on the adopted session. If the
            // session has changed, they stay pending for a later pass. In any other state, pending
            // uploads are abandoned.
            if (this.downloadState == DownloadState.RUNNING) {
                if (canIssueUploadCommands())
                    fileData.getFilesWithPendingUploadCommands().forEach(this::issueUploadCommand);
            } else {
                fileData.getFilesWithPendingUploadCommands().forEach(DownloadFileData::abandonPendingUpload);
            }
        } catch (Throwable t) {
            LOG.error(t, "Error fetching download list");
            controller.getController().addCannotDownloadWarning(
                    new DeviceDownloadCommsWarning(DeviceShim.createFromController(controller.getController()), false));
            getStatus().setSessionStatus(DeviceStatus.Session.FindingFilesError, false);
            this.downloadState = DownloadState.FAILED;
            return true;
        }
        return isRunning();
    }

    private void setupDownloadBatch() {
        // Passes the device's maximum upload speed and its bandwidth manager to the batch.
        downloadBatch.setup(controller.getMaxUploadSpeedBps(), controller.getController().getBandwidthManager());
    }

    private DownloadImpl createDownload(DeviceController devController, DownloadFileData file, TimeRangeFilter gpsFilter) {
        // Each download gets its own listener bound to its file. The same listener also serves the
        // fetch initiator, so the file-read requests and signature requests for this download come
        // back to this file's DownloadListener.
        DownloadListener listener = new DownloadListener(file);
        DownloaderFileFetchInitiator fetchInitiator = new ExternalAgentDownloadFileFetchInitiator(listener,
                logic.deviceLogic().getBlacklistedGridDeviceNames(), devController);
        DownloadImpl download = new DownloadImpl(
                this.logic, devController, true,
                file.getFileType(),
                file.getLocalFileName(), file.getDeviceFileName(), file.getFileRecord().elements,
                file.getSize(),
                file.getStartTimestamp(),
                this.totalDownloadProgress,
                listener, null, fetchInitiator, gpsFilter, this.downloadBatch, null, null, null,
                file.getPreferExistingStartTimeFromAgent(),
                file.getSyntheticPhotoSpec(),
                file.isRoutineRecording(),
                file.getForceOffloadTriggeredByUsername()
        );
        // The companion metadata filename comes from the file's video group.
        if (file.isMedia()) {
            // media files may come with a companion metadata file
            download.setCompanionAppMetadataFileName(file.getVideoFileGroup().findCompanionAppMetadataFilename());
        }
        return download;
    }

    /**
     * Per-download instances hold their file. The instance given to the batch is built with a null
     * file and is used for batch-level events.
     */
    private class DownloadListener implements ExternalAgentDownloadFileFetchInitiator.ExternalAgentDownloadListener,
            DownloadBatchListener {
        DownloadFileData file;

        DownloadListener(DownloadFileData file) {
            this.file = file;
        }

        @Override
        public boolean wantNeverEndingDownload() {
            return ExternalAgentDownloadStateMachine.this.neverEndingDownloadMode && file.isMedia();
        }

        @Override
        public void downloadTerminated(DownloadImpl download) {
            // The work is moved into the state machine through execute, so the callback's thread
            // never changes state directly.
            ExternalAgentDownloadStateMachine.this.stateMachine.execute("download-done", () -> {
                // When the file's entry now refers to a different download, this event belongs to
                // a replaced download and is ignored.
                if (this.file.getDownloadEntry().getDownload() != download) {
                    ExternalAgentDownloadStateMachine.LOG.info("DEV %s downloadAbandoned IGNORED ARRIVED LATE %s %s",
                            ExternalAgentDownloadStateMachine.this.controller.getDid(), this.file.getLocalFileName(),
                            download.getAbandonCause());
                    return;
                }
                this.file.downloadFinished();
                switch (download.getState()) {
                // An abandoned or mothballed download records its cause on the file. While
                // volatile restarts are pending, a kick lets the next pass create a new download.
                case sAbandoned:
                case sMothballed:
                    ExternalAgentDownloadStateMachine.LOG.info("DEV %s downloadAbandoned %s %s", ExternalAgentDownloadStateMachine.this.controller.getDid(),
                            this.file.getLocalFileName(), download.getAbandonCause());
                    this.file.downloadAbandoned(download.getAbandonCause());
                    if (ExternalAgentDownloadStateMachine.this.restartVolatileFileDownloads) {
                        ExternalAgentDownloadStateMachine.this.stateMachine.kick("restart volatile downloads");
                    }
                    break;
                // Done and deleted-duplicate count as success, and only success creates synthetic
                // photo entries. A cancelled download is completed without them.
                case sDone:
                case sDeletedDuplicate:
                    processFinishedDownload(download, true);
                    break;
                case sCancelled:
                    processFinishedDownload(download, false);
                    break;
                default:
                    break;
                }
            });
        }

        /**
         * Completions only count in RUNNING, PAUSED or FAILED. Afterwards, a file waiting for
         * deletion triggers a deletion pass at once (which still needs the device docked), and a
         * file that is new again gets a kick for a new download.
         */
        private void processFinishedDownload(DownloadImpl download, boolean success) {
            switch (ExternalAgentDownloadStateMachine.this.downloadState) {
            case RUNNING:
            case PAUSED:
            case FAILED:
                if (success) {
                    processSyntheticPhotoEntries(download);
                }
                this.file.downloadCompleted(ExternalAgentDownloadStateMachine.this.controller.getDid(), download.getState());
                if (this.file.isAwaitingDeletion()) {
                    // this file needs to be deleted
                    ExternalAgentDownloadStateMachine.this.deleteFilesIfRequired();
                } else if (this.file.isNew()) {
                    // the file needs a new download
                    ExternalAgentDownloadStateMachine.this.stateMachine.kick("restart download");
                }
                break;
            default:
                ExternalAgentDownloadStateMachine.LOG.info("DEV %s ignoring unexpected download completion %s %s", ExternalAgentDownloadStateMachine.this.controller.getDid(), this.file.getDeviceFileName());
            }
        }

        private void processSyntheticPhotoEntries(DownloadImpl download) {
            // Only a media file with a produced media file can add synthetic photo entries, and a
            // kick follows only when the store added some.
            if (this.file.isMedia() && download.getMediaFile() != null
                    && ExternalAgentDownloadStateMachine.this.fileData.addSyntheticPhotoEntries(this.file, download.getMediaFile())) {
                ExternalAgentDownloadStateMachine.this.stateMachine.kick("initiating photo creation");
            }
        }

        @Override
        public void batchStateChanged() {
            ExternalAgentDownloadStateMachine.this.stateMachine.execute("download-batch-finished", () -> {
                if (ExternalAgentDownloadStateMachine.this.downloadBatch != null && ExternalAgentDownloadStateMachine.this.downloadBatch.isFinished()) {
                    DownloadBatchStatus batchStatus = ExternalAgentDownloadStateMachine.this.downloadBatch.getDownloadBatchStatus();
                    ExternalAgentDownloadStateMachine.this.downloadBatch = null;
                    ExternalAgentDownloadStateMachine.LOG.info("DEV %s downloadsComplete %s %s rtf=%s", ExternalAgentDownloadStateMachine.this.controller.getDid(), ExternalAgentDownloadStateMachine.this.downloadState, batchStatus, ExternalAgentDownloadStateMachine.this.retryFailedDownloads);
                    try {
                        DeviceController c = ExternalAgentDownloadStateMachine.this.controller.getController();
                        switch (ExternalAgentDownloadStateMachine.this.downloadState) {
                        case RUNNING:
                        case PAUSED:
                            // With errors, the state becomes FAILED. It is then either restarted
                            // straight away, using the one per-connection auto retry, or left with
                            // a warning, an error session status and the auto-retry timer.
                            if (batchStatus.getHasErrors()) {
                                ExternalAgentDownloadStateMachine.this.totalDownloadProgress = null;
                                ExternalAgentDownloadStateMachine.this.downloadState = DownloadState.FAILED;
                                if (ExternalAgentDownloadStateMachine.this.retryFailedDownloads) {
                                    ExternalAgentDownloadStateMachine.this.autoRestartFailedDownloadsAfterReconnect();
                                } else {
                                    c.addCannotDownloadWarning(batchStatus.createWarning(c));
                                    ExternalAgentDownloadStateMachine.this.getStatus().setSessionStatus(batchStatus.getSessionErrorStatus(), false);
                                    ExternalAgentDownloadStateMachine.this.startDownloadAutoRetryTimer();
                                }
                            } else {
                                c.clearCannotDownloadWarning();
                                ExternalAgentDownloadStateMachine.this.getStatus().setSessionStatus(DeviceStatus.Session.ProcessingCompletedDownloads, false);
                                ExternalAgentDownloadStateMachine.this.totalDownloadProgress = null;
                                ExternalAgentDownloadStateMachine.this.downloadState = DownloadState.NONE;
                            }
                            break;
                        // After an abandon, every file is reset through retry so that it can be
                        // downloaded again later. There is no default case, so NONE and FAILED
                        // keep their state.
                        case ABANDONING:
                            ExternalAgentDownloadStateMachine.this.fileData.apply(DownloadFileData::retry);
                            ExternalAgentDownloadStateMachine.this.downloadState = DownloadState.NONE;
                            ExternalAgentDownloadStateMachine.this.totalDownloadProgress = null;
                            break;
                        }
                        // A docked device with no media files left triggers a replication
                        // notification to the vault.
                        if (ExternalAgentDownloadStateMachine.this.controller.isDocked() && !ExternalAgentDownloadStateMachine.this.fileData.hasAnyMediaFiles()) {
                            ExternalAgentDownloadStateMachine.this.logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                        }
                    } finally {
                        // The kick sits in finally, so the next pass runs even if the handling
                        // above throws.
                        ExternalAgentDownloadStateMachine.this.stateMachine.kick("download batch finished");
                    }
                }
            });
        }

        /**
         * A read request is accepted only while RUNNING and only if the file takes it. Once
         * accepted, it is sent now if the session matches, and otherwise left for the
         * pending-upload step of a later pass. A rejected request is closed, with no message if
         * the file is being abandoned and with "Device disconnected" otherwise.
         */
        @Override
        public void initiateFileRead(FileReadRequest downloadRequest) {
            ExternalAgentDownloadStateMachine.this.stateMachine.execute("initiate-file-read", () -> {
                if (ExternalAgentDownloadStateMachine.this.downloadState == DownloadState.RUNNING
                        && this.file.maybeAcceptDownloadRequest(downloadRequest)) {
                    if (ExternalAgentDownloadStateMachine.this.canIssueUploadCommands())
                        ExternalAgentDownloadStateMachine.this.issueUploadCommand(this.file);
                } else {
                    if (this.file.isAwaitingDownloadAbandonment()) {
                        downloadRequest.close(null);
                    } else {
                        ExternalAgentDownloadStateMachine.LOG.info("DEV %s abandon upload file %s (%s)", ExternalAgentDownloadStateMachine.this.controller.getDid(), this.file.toString(), ExternalAgentDownloadStateMachine.this.downloadState);
                        downloadRequest.close("Device disconnected");
                    }
                }
            });
        }

        /**
         * Reports exactly one result to the consumer. UNSUPPORTED is sent when signing is
         * disallowed or disabled, TRY_AGAIN when the session has changed, and otherwise the result
         * of a GetFileSignature command.
         */
        @Override
        public void retrieveSignature(Consumer<DownloadSignatureRetrievalResult> signatureConsumer) {
            ExternalAgentDownloadStateMachine.this.stateMachine.execute("fetch-signature", () -> {
                DownloadSignatureRetrievalResult signatureResult = new DownloadSignatureRetrievalResult();
                if (!ExternalAgentDownloadStateMachine.this.controller.isCapabilityAllowed(ExternalAgentCapability.file_signing)
                        || !ExternalAgentDownloadStateMachine.this.logic.getSettings().isDeviceFootageSigningEnabled()) {
                    signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.UNSUPPORTED;
                    signatureConsumer.accept(signatureResult);
                } else if (!ExternalAgentDownloadStateMachine.this.canIssueUploadCommands()) {
                    signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN;
                    signatureConsumer.accept(signatureResult);
                }
                else
                {
                    LOG.info("Requesting file signature from device %s for file %s",
                            ExternalAgentDownloadStateMachine.this.controller.getDid(), this.file.getDeviceFileName());

                    ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.GetFileSignature(
                            ExternalAgentDownloadStateMachine.this.controller.getDid(), this.file.getDeviceFileName());
                    ExternalAgentDownloadStateMachine.this.controller.sendCommand(new ExternalAgentCommand(ExternalAgentDownloadStateMachine.this.controller, cmd) {
                        @Override
                        public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                            // ABANDONED maps to TRY_AGAIN. For FAILED, the error key is parsed as
                            // a failure reason: busy gives TRY_AGAIN, not supported gives
                            // UNSUPPORTED, any other reason gives ERROR, and a key that valueOf
                            // rejects gives ERROR.
                            switch (result) {
                            case SUCCESS:
                                if (response.fileSignature != null) {
                                    signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.SUCCESS;
                                    signatureResult.jws = response.fileSignature;
                                }
                                break;
                            case ABANDONED:
                                signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN;
                                break;
                            case FAILED:
                                if (response.error != null && response.error.errorKey != null) {
                                    LOG.warn("Get signature command for %s %s failed: %s [%s]",
                                            ExternalAgentDownloadStateMachine.this.controller.getDid(), DownloadListener.this.file.getDeviceFileName(),
                                            response.error.toString(),
                                            cmd);
                                    try {
                                        ExternalAgentFileSignatureFailureReason reason = ExternalAgentFileSignatureFailureReason.valueOf(response.error.errorKey);
                                        switch (reason) {
                                        case fileSigningEBUSY:
                                            signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN;
                                            break;
                                        case fileSigningEOPNOTSUPP:
                                            signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.UNSUPPORTED;
                                            break;
                                        default:
                                            signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.ERROR;
                                            break;
                                        }
                                        // This break leaves the outer result switch, so the
                                        // consumer call below still runs.
                                        break;
                                    } catch (IllegalArgumentException e) {
                                        LOG.error(e, "Unknown file signing error key reported by device: %s", response.error.errorKey);
                                        signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.ERROR;
                                        break;
                                    }
                                } else {
                                    LOG.info("Get signature command for %s %s failed [%s]", ExternalAgentDownloadStateMachine.this.controller.getDid(), DownloadListener.this.file.getDeviceFileName(), cmd);
                                    signatureResult.result = DownloadSignatureRetrievalResult.DownloadFileSignatureResult.ERROR;
                                }
                                break;
                            }

                            signatureConsumer.accept(signatureResult);
                        }
                    });
                }
            });
        }
    }

    /**
     * True only while a session exists and its establishment count equals the one adopted by
     * createMediaFileRecordsIfRequired.
     */
    private boolean canIssueUploadCommands() {
        ExternalAgentSession session = controller.getAgentSession();
        return session != null && this.sessionEstablishmentCount == session.getSessionEstablishmentCount();
    }

    /**
     * Records the request on the file before sending it, so the completion callback can tell
     * whether it is still current.
     */
    protected void issueUploadCommand(DownloadFileData file) {
        FileReadRequest uploadRequest = file.recordIssuingUploadCommand();
        String deviceId = controller.getDid();

        // upload rate limit from the bandwidth rules, converted to bytes
        Optional<Long> maxBitsPerSecond = bandwidthRuleLogic.calculateUploadRateBps(controller, downloadBatch);
        // Bits are turned into bytes by integer division: 8,000,000 bps becomes 1,000,000 bytes
        // per second, and 12 bps becomes 1. With no rule, no limit is sent and the log shows
        // unlimited.
        Optional<Long> maxBytesPerSecond = maxBitsPerSecond.map(bits -> bits / 8);

        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.Upload(deviceId, file.getDeviceFileName(),
                uploadRequest.getElement(), uploadRequest.getUrl(), uploadRequest.getOffset(),
                maxBytesPerSecond.orElse(null));

        LOG.info("DEV %s upload file %s%s@%s -> %s, max bytes per second: %s (%s bits per second)", deviceId,
                file.getDeviceFileName(), uploadRequest.getElement() == null ? "" : "/" + uploadRequest.getElement(), uploadRequest.getOffset(),
                uploadRequest.getUrl(),
                maxBytesPerSecond.map(i -> String.format("%,d", i)).orElse("unlimited"),
                maxBitsPerSecond.map(i -> String.format("%,d", i)).orElse("unlimited"));

        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                // Only the current request for the file updates it. FAILED passes a failure
                // message and any other result passes null.
                if (file.isCurrentUploadRequest(uploadRequest)) {
                    LOG.info("DEV %s Download %s complete %s", deviceId, cmd, result);
                    file.uploadRequestComplete(result == Result.FAILED ? "Download failed" : null);
                }
            }
        });
    }

    /**
     * Needs the delete capability and a docked device. Each pass cancels the expiry timer and
     * either sends deletes or sets the timer again. It returns true while files are being deleted.
     */
    private boolean deleteFilesIfRequired() {
        if (!controller.isCapableOf(ExternalAgentCapability.delete_file))
            return false;

        if (!controller.isDocked())
            return false;

        Instant oldRecordingExpiryTime = this.currentRecordingExpiryTime;

        cancelExpireRecordingTimer();

        DownloadFileDataStore.FilesReadyForDeletion readyForDeletion = fileData.getFilesReadyForDeletion();
        if (readyForDeletion != null && readyForDeletion.filesToDelete != null) {
            for (DownloadFileData file : readyForDeletion.filesToDelete) {
                LOG.info("DEV %s delete file %s (%s)", controller.getDid(),
                        file.getDeviceFileName(), file.getDeletionReason());
                deleteFile(file);
            }
            return true;
        } else if (readyForDeletion != null && readyForDeletion.recordingExpiryTime != null) {
            // Time to expiry in ms, floored at 0 and plus 1, so the timer fires after the expiry
            // instant. An expiry 2500 ms away gives 2501, and one already past gives 1.
            int msToExpiry = (int) Math.max(0, DateUtil.getInstant().until(readyForDeletion.recordingExpiryTime, ChronoUnit.MILLIS)) + 1;
            // The delay is only logged when the expiry time differs from the one scheduled before.
            if (!readyForDeletion.recordingExpiryTime.equals(oldRecordingExpiryTime))
                LOG.info("DEV %s delay deletion of latest recording by %sms", controller.getDid(), msToExpiry);
            this.currentRecordingExpiryTime = readyForDeletion.recordingExpiryTime;
            // When the timer fires it clears its own fields and kicks for a new deletion pass, but
            // only if file records still exist.
            this.expireRecordingTimer = controller.schedule("expire-recording", () -> {
                this.expireRecordingTimer = null;
                this.currentRecordingExpiryTime = null;
                if (!fileData.isEmpty()) {
                    this.stateMachine.kick("recording timer expired");
                }
            }, msToExpiry, TimeUnit.MILLISECONDS);
        }

        return fileData.hasDeletingFileData();
    }

    private void cancelExpireRecordingTimer() {
        if (this.expireRecordingTimer != null) {
            this.expireRecordingTimer.cancel(false);
            this.expireRecordingTimer = null;
            this.currentRecordingExpiryTime = null;
        }
    }

    /**
     * startDeleting is called before the command is sent, so the isDeleting check in the callback
     * holds for this request.
     */
    private void deleteFile(DownloadFileData file) {
        String deviceId = controller.getDid();

        ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.Delete(deviceId, file.getDeviceFileName(), false);

        file.startDeleting();

        controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
            @Override
            public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                deletionCompleted(result);
            }

            private void deletionCompleted(Result result) {
                if (file.isDeleting()) {
                    LOG.info("DEV %s Delete %s complete %s", controller.getDid(), cmd, result);
                    // Both success and failure mark the file as downloaded, so a failed delete is
                    // not sent again. An abandoned command puts the file back to wait for deletion
                    // with a null reason, and a kick follows in every case.
                    switch (result) {
                    case SUCCESS:
                    case FAILED:
                        file.setDownloaded();
                        break;
                    case ABANDONED:
                        file.setAwaitingDeletion(null);
                        break;
                    }
                    stateMachine.kick("delete file complete");
                }
            }
        });
    }

    /**
     * Clearing the mode makes the next computed mode count as a change. While a batch is being
     * abandoned, this returns true and keeps the file records. Once the state is idle, it drops
     * the records and the expiry timer.
     */
    boolean cleanupDownloads() {
        this.downloadMode = null;

        if (abandonAllDownloadsIfRequired())
            return true;

        this.ignoreNewFiles = false;

        cancelExpireRecordingTimer();

        this.fileData.clear();
        return false;
    }

    /**
     * RUNNING or PAUSED abandons every download with ConnectionFailed and waits in ABANDONING.
     * FAILED goes straight to NONE. Every state stops the retry timer and clears the warning, and
     * the result is true only when the state is ABANDONING.
     */
    private boolean abandonAllDownloadsIfRequired() {
        switch (this.downloadState) {
        case NONE:
        case ABANDONING:
            break;

        case RUNNING:
        case PAUSED:
            this.downloadState = DownloadState.ABANDONING;
            this.downloadBatch.abandonAll(DownloadStatus.AbandonCause.ConnectionFailed);
            getStatus().setSessionStatus(DeviceStatus.Session.CompletingDownloads, false);
            break;

        case FAILED:
            this.downloadState = DownloadState.NONE;
            this.totalDownloadProgress = null;
            break;
        default:
            throw new Error("invalid downloadstate " + this.downloadState);
        }

        stopDownloadAutoRetryTimer();

        DeviceController dc = controller.getController();
        if (dc != null) {
            dc.clearCannotDownloadWarning();
        }

        return this.downloadState == DownloadState.ABANDONING;
    }

    /**
     * No timer is set while the server is frozen or when the retry interval is 0 or less. When it
     * fires, retryDownloadsRequested acts only if the state is still FAILED.
     */
    private void startDownloadAutoRetryTimer() {
        stopDownloadAutoRetryTimer();

        if (!logic.isServerFrozen()) {
            int downloadAutoRetryTimeSecs = logic.getInitSettings().getDownloadAutoRetryTimeSecs();
            if (downloadAutoRetryTimeSecs > 0) {
                this.downloadAutoRetryTimer = controller.schedule("download-auto-retry", () -> {
                    retryDownloadsRequested(true);
                }, downloadAutoRetryTimeSecs, TimeUnit.SECONDS);
            }
        }
    }

    private void stopDownloadAutoRetryTimer() {
        if (this.downloadAutoRetryTimer != null) {
            this.downloadAutoRetryTimer.cancel(false);
            this.downloadAutoRetryTimer = null;
        }
    }

    private DeviceStatus getStatus() {
        DeviceController dc = controller.getController();
        return dc.getStatus();
    }

    /**
     * Works out the download mode from the device's location, configuration and charger. Wi-Fi
     * with a group bandwidth of 0 gives NONE. A docked device, or one whose dock state is unknown,
     * downloads everything. An undocked device uses the delete-footage setting, then the agent's
     * upload flag, then the charging or battery mode, filtered by the allowed SSID list.
     */
    FileDownloadMode computeDownloadMode() {
        DeviceConfigurationMetadata config = this.controller.getConfigMetadata();
        ExternalAgentDeviceLocationAdto location = this.controller.getLocation();

        // Delete-footage mode is taken from the battery setting only, even when the device is
        // docked.
        boolean deleteFootageMode = config != null
                && config.download != null
                && config.download.battery == FileDownloadMode.DELETE_FOOTAGE;

        FileDownloadMode result;

        if (this.connectedOverWifiAndRateLimitIsEqualToZero()) {
            result = FileDownloadMode.NONE;
        } else {
            // A missing location or dock flag is treated as docked.
            if (location == null || location.docked == null || location.docked.booleanValue()) {
                if (deleteFootageMode)
                    result = FileDownloadMode.DELETE_FOOTAGE_DOWNLOAD_REST;
                else
                    result = FileDownloadMode.ALL;
            } else {
                if (deleteFootageMode) {
                    result = FileDownloadMode.DELETE_FOOTAGE;
                } else if (location.uploadEnabled != null) {
                    if (location.uploadEnabled.booleanValue())
                        result = FileDownloadMode.ALL_FOOTAGE;
                    else
                        result = FileDownloadMode.NONE;
                } else if (config != null && config.download != null) {
                    BatteryStatus status = controller.getBatteryStatus();
                    // Example: undocked with a charger present, the charging mode is ALL_FOOTAGE,
                    // and the allowed SSIDs are A and B while connected to C, which gives NONE. A
                    // null mode from the configuration also becomes NONE.
                    if (status != null && status.isChargerPresent()) {
                        result = getDownloadMode(location.wifi, config.download.pss4PerNetworkDownloadAllowedWifiSsids,
                                config.download.charging);
                    } else {
                        result = getDownloadMode(location.wifi, config.download.pss4PerNetworkDownloadAllowedWifiSsids,
                                config.download.battery);
                    }
                    if (result == null)
                        result = FileDownloadMode.NONE;
                } else {
                    result = FileDownloadMode.NONE;
                }
            }
        }

        return result;
    }

    /**
     * True only over Wi-Fi when the device group exists and allows a maximum bandwidth of 0.
     */
    private boolean connectedOverWifiAndRateLimitIsEqualToZero() {
        DeviceController device = controller.getController();
        DeviceGroupController groupController = device.getDeviceGroupController();
        return controller.isConnectedOverWifi()
             && groupController != null && groupController.getMaximumBandwidth() == 0;
    }

    public boolean hasFilesForDownload() {
        // True while a batch is running or paused, or while any file still waits for download.
        return isRunning() || !fileData.getFilesAwaitingDownload().isEmpty();
    }

    /**
     * Marks files for forced offload under the given username. The kick lets the next pass pick
     * them up even when uploads are not allowed.
     */
    public void forceOffload(String triggeredByUsername) {
        this.fileData.requestForceOffloadForData(triggeredByUsername);
        this.stateMachine.kick("force offload requested");
    }

    /**
     * Blocks downloading only when both the allowed SSID list and Wi-Fi details are present and
     * the connected SSID is not in the list. Otherwise the mode passed in is returned unchanged.
     */
    private FileDownloadMode getDownloadMode(WifiLocationAdto wifi, List<WifiSSID> ssids,
            FileDownloadMode result) {
        if (ssids != null && wifi != null && !ssids.stream().anyMatch(wifi.connectedSsid::equals)) {
            result = FileDownloadMode.NONE;
        }
        return result;
    }

    /**
     * A change in the effective rate only needs a new pass, because each pass of
     * initiateDownloadsIfRequired applies the limits to the batch again.
     */
    void effectiveBandwidthChanged() {
        this.stateMachine.kick("bandwidth rule effective rate changed");
    }
}
