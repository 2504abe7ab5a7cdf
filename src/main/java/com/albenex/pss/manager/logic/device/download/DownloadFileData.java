package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.FileReadRequest;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.SyntheticPhotoDownloadSpec;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PostRecordingBookmarkAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The download state of one file an external agent device reports: its names and type, the file
 * record, the download batch entry and upload request of its transfer, and where it stands
 * between being found, downloaded and deleted from the device. A synthetic photo entry stands for
 * a photo made on the server from a bookmark of a downloaded video.
 */
public class DownloadFileData
{
    private static final Log LOG = Log.makeLog();

    private enum ProcessedFileState {
        NEW,
        AWAITING_DOWNLOAD,
        DOWNLOAD_IN_QUEUE,
        DOWNLOAD_IN_QUEUE_PENDING_UPLOAD,
        DOWNLOAD_IN_QUEUE_IGNORING,
        DOWNLOAD_IN_QUEUE_DELETE,
        DOWNLOAD_IN_QUEUE_RESTART,
        AWAITING_DELETION,
        DELETING,
        DOWNLOADED,
        ABANDONED,
        IGNORED
    }

    private static final String STREAMING_ONLY_REASON = "device configured for streaming only";

    private final String deviceFileName;
    private String importFileName;
    private String localFileName;
    private final PssFileType fileType;
    private ExternalAgentFileAdto fileRecord;
    private final boolean isVolatile;
    private final boolean prerecord;
    private final UUID recordingUuid;
    private long size;

    private boolean bookmarkSaved;
    private PostRecordingBookmarkAdto[] postBookmarksSrc;
    private Long postBookmarkOffset;

    private String sourceDeviceFileName;
    private SyntheticPhotoDownloadSpec syntheticPhotoSpec;
    private Date syntheticPhotoTimestamp;

    private String deletionReason;
    private String forceOffloadTriggeredByUsername;
    private AuditSession cancelAuditSession;

    DownloadVideoFileGroup fileGroup;

    private ProcessedFileState state = ProcessedFileState.NEW;
    private DownloadBatch.DownloadBatchEntry download;
    private FileReadRequest downloadRequest;
    private FileReadRequest currentUploadRequest;

    public DownloadFileData(ExternalAgentFileAdto fileRecord)
    {
        this.fileRecord = fileRecord;
        this.deviceFileName = fileRecord.deviceFile;
        this.importFileName = fileRecord.importFile;
        this.size = fileRecord.size;

        final String sanitizedFileName = FileUtil.sanitizeFilename(fileRecord.importFile);

        this.localFileName = DownloadFileName.fromDeviceFileName(sanitizedFileName);
        this.fileType = PssFileType.fromFileName(sanitizedFileName);
        this.isVolatile = (fileRecord.flags & ExternalAgentFileAdto.FLAG_VOLATILE) != 0;
        this.prerecord = Boolean.TRUE.equals(fileRecord.preRecording);
        this.recordingUuid = fileRecord.getRecordingUuid();
    }

    // ---- names, type and record

    public ExternalAgentFileAdto getFileRecord()
    {
        return fileRecord;
    }

    void setFileRecord(ExternalAgentFileAdto fileRecord)
    {
        this.fileRecord = fileRecord;
    }

    public String getDeviceFileName()
    {
        return deviceFileName;
    }

    /**
     * The device file this entry depends on: a synthetic photo stays only as long as the device
     * still lists its video.
     */
    public String getSourceDeviceFileName()
    {
        return sourceDeviceFileName != null ? sourceDeviceFileName : deviceFileName;
    }

    public String getImportFileName()
    {
        return importFileName;
    }

    public String getLocalFileName()
    {
        return localFileName;
    }

    /** Takes the local name again from the import name the device reports now. */
    void regenerateLocalFileName()
    {
        if (fileRecord.importFile != null) {
            importFileName = fileRecord.importFile;
            localFileName = DownloadFileName.fromDeviceFileName(FileUtil.sanitizeFilename(importFileName));
        }
    }

    public PssFileType getFileType()
    {
        return fileType;
    }

    public boolean isMedia()
    {
        return fileType.isMedia();
    }

    public boolean isImageCaptureFile()
    {
        return fileType == PssFileType.JPEG;
    }

    public boolean isMultiFile()
    {
        return fileRecord.elements != null;
    }

    public boolean isRoutineRecording()
    {
        return fileRecord.isRoutineRecording();
    }

    /** The agent marks files whose own start time is to be kept over the one read from the file. */
    public boolean getPreferExistingStartTimeFromAgent()
    {
        return (fileRecord.flags & ExternalAgentFileAdto.FLAG_TRUST_FILE_TIME) != 0;
    }

    public long getSize()
    {
        return size;
    }

    public boolean hasFileSizeChanged()
    {
        return fileRecord.size != size;
    }

    void acceptNewFileSizeChange()
    {
        size = fileRecord.size;
    }

    public UUID getRecordingUuid()
    {
        return recordingUuid;
    }

    public int getIndexInRecording()
    {
        return fileRecord.fileIndex == null ? 0 : fileRecord.fileIndex;
    }

    public boolean isPrerecording()
    {
        return prerecord;
    }

    public Date getStartTimestamp()
    {
        return syntheticPhotoTimestamp != null ? syntheticPhotoTimestamp : fileRecord.startTimestamp;
    }

    public Instant getEndTime()
    {
        if (fileRecord.startTimestamp != null && fileRecord.durationInTicks != null) {
            // The duration is in 90 kHz ticks, so dividing by 90 gives milliseconds.
            return Instant.ofEpochMilli(fileRecord.startTimestamp.getTime() + fileRecord.durationInTicks / 90);
        }

        return null;
    }

    public DownloadVideoFileGroup getVideoFileGroup()
    {
        return fileGroup;
    }

    DownloadFileState getState()
    {
        switch (state) {
        case AWAITING_DOWNLOAD:
            return DownloadFileState.AWAITING_DOWNLOAD;
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            return DownloadFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD;
        default:
            return null;
        }
    }

    // ---- synthetic photos

    /**
     * Makes this entry the photo at the given offset of a downloaded video: it is made on the
     * server, so it waits for download at once and is never deleted from the device.
     */
    void setupSyntheticPhoto(long offsetMs, VideoFile mediaFile, DownloadFileData videoData)
    {
        this.syntheticPhotoSpec = new SyntheticPhotoDownloadSpec(mediaFile, offsetMs);
        this.sourceDeviceFileName = videoData.getDeviceFileName();

        if (mediaFile.getStartTimeStamp() != null) {
            this.syntheticPhotoTimestamp = new Date(mediaFile.getStartTimeStamp().getTime() + offsetMs);
        }

        this.state = ProcessedFileState.AWAITING_DOWNLOAD;
    }

    public SyntheticPhotoDownloadSpec getSyntheticPhotoSpec()
    {
        return syntheticPhotoSpec;
    }

    // ---- bookmarks

    /**
     * Takes the post-recording bookmarks of the current record; true when they differ from the
     * ones seen before. The offset passed on to the download is that of the latest bookmark.
     */
    boolean updatePostBookmarksIfChanged()
    {
        final PostRecordingBookmarkAdto[] src = fileRecord.postBookmarks;

        if (sameOffsets(src, postBookmarksSrc)) {
            return false;
        }

        postBookmarksSrc = src;
        postBookmarkOffset = (src == null || src.length == 0) ? null : src[src.length - 1].offsetMs;
        return true;
    }

    private static boolean sameOffsets(PostRecordingBookmarkAdto[] a, PostRecordingBookmarkAdto[] b)
    {
        final int la = a == null ? 0 : a.length;
        final int lb = b == null ? 0 : b.length;

        if (la != lb) {
            return false;
        }

        for (int i = 0; i < la; i++) {
            if (!Objects.equals(a[i].offsetMs, b[i].offsetMs)) {
                return false;
            }
        }

        return true;
    }

    public Long getPostBookmarkOffset()
    {
        return postBookmarkOffset;
    }

    /** A media file with bookmarks whose group is not yet prioritised. */
    boolean shouldPrioritiseFileGroup()
    {
        return fileType.isMedia() && fileGroup != null && !fileGroup.isPrioritisedAndBookmarked()
                && (Boolean.TRUE.equals(fileRecord.containsBookmarks) || postBookmarkOffset != null);
    }

    /**
     * True once for a file whose media record exists and whose group became bookmarked; a new
     * file gets the flag when its record is saved.
     */
    boolean maybeUpdateBookmarkedRecordingState()
    {
        if (bookmarkSaved || isNew() || fileGroup == null || !fileGroup.isPrioritisedAndBookmarked()) {
            return false;
        }

        bookmarkSaved = true;
        return true;
    }

    void setBookmarkSaved()
    {
        bookmarkSaved = true;
    }

    // ---- states set by the media record updater and the state machine

    public boolean isNew()
    {
        return state == ProcessedFileState.NEW;
    }

    void setAwaitingDownload()
    {
        state = ProcessedFileState.AWAITING_DOWNLOAD;
    }

    public void setIgnored()
    {
        state = ProcessedFileState.IGNORED;
    }

    /** A file whose media record already holds good content is not downloaded again. */
    void setFileAlreadyDownloaded()
    {
        if (state == ProcessedFileState.AWAITING_DOWNLOAD || state == ProcessedFileState.NEW) {
            setAwaitingDeletion("already downloaded");
        }
    }

    public void setAwaitingDeletion(String reason)
    {
        state = ProcessedFileState.AWAITING_DELETION;

        if (reason != null) {
            deletionReason = reason;
        }
    }

    public String getDeletionReason()
    {
        return deletionReason;
    }

    public boolean isAwaitingDeletion()
    {
        return state == ProcessedFileState.AWAITING_DELETION;
    }

    public void startDeleting()
    {
        state = ProcessedFileState.DELETING;
    }

    public boolean isDeleting()
    {
        return state == ProcessedFileState.DELETING;
    }

    public void setDownloaded()
    {
        state = ProcessedFileState.DOWNLOADED;
    }

    public boolean isReadyForDeletion()
    {
        switch (state) {
        case DELETING:
        case DOWNLOADED:
        case AWAITING_DELETION:
            return true;
        default:
            return false;
        }
    }

    /**
     * Has a side effect: a file in DELETING is moved to DOWNLOADED before being reported
     * removable.
     */
    boolean canRemoveWhileDownloadInProgress()
    {
        switch (state) {
        case DELETING:
            state = ProcessedFileState.DOWNLOADED;
            return true;
        case ABANDONED:
        case AWAITING_DOWNLOAD:
        case DOWNLOADED:
        case AWAITING_DELETION:
        case NEW:
        case IGNORED:
            return true;
        default:
            return false;
        }
    }

    // ---- force offload

    public boolean isForceOffloadRequested()
    {
        return forceOffloadTriggeredByUsername != null;
    }

    void setForceOffloadTriggeredByUsername(String username)
    {
        this.forceOffloadTriggeredByUsername = username;
    }

    public String getForceOffloadTriggeredByUsername()
    {
        return forceOffloadTriggeredByUsername;
    }

    // ---- restarts and policy changes

    /**
     * A file whose size changed, or a volatile file in transfer when volatile downloads are to
     * restart (a new agent session), needs its download started again.
     */
    boolean isDownloadRestartRequired(boolean restartVolatileFileDownloads)
    {
        return hasFileSizeChanged() || (restartVolatileFileDownloads && isVolatile && isDownloadActive());
    }

    /**
     * A transfer in progress is abandoned and the file waits for it to end (true); a file not in
     * transfer goes back to NEW at once (false), and a downloaded one only when its size changed.
     */
    boolean restartDownload(boolean sizeChanged, boolean downloadsActive)
    {
        switch (state) {
        case DOWNLOAD_IN_QUEUE:
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            if (downloadsActive && download != null) {
                abandonPendingUpload();
                state = ProcessedFileState.DOWNLOAD_IN_QUEUE_RESTART;
                download.getDownload().abandon(DownloadStatus.AbandonCause.RestartVolatile);
                return true;
            }
            state = ProcessedFileState.NEW;
            return false;
        case DOWNLOAD_IN_QUEUE_RESTART:
            return true;
        case AWAITING_DOWNLOAD:
        case ABANDONED:
            state = ProcessedFileState.NEW;
            return false;
        case DOWNLOADED:
            if (sizeChanged) {
                state = ProcessedFileState.NEW;
            }
            return false;
        default:
            return false;
        }
    }

    /** An ignored file of a group that became bookmarked is downloaded after all. */
    void maybeInitiateIgnoredDownload(DownloadModeFileDisposition disposition)
    {
        if (state == ProcessedFileState.IGNORED && disposition == DownloadModeFileDisposition.DOWNLOAD) {
            state = ProcessedFileState.AWAITING_DOWNLOAD;
        }
    }

    /**
     * Applies a new download policy to this file; true when the caller must wait for a transfer
     * that is being abandoned to end first.
     */
    boolean downloadDispositionChanged(DownloadModeFileDisposition disposition, boolean downloading)
    {
        if (disposition == DownloadModeFileDisposition.DOWNLOAD) {
            switch (state) {
            case DOWNLOAD_IN_QUEUE_IGNORING:
            case DOWNLOAD_IN_QUEUE_DELETE:
                return true;
            case IGNORED:
                state = ProcessedFileState.NEW;
                break;
            default:
                break;
            }
            return false;
        }

        final boolean delete = disposition == DownloadModeFileDisposition.DELETE;

        switch (state) {
        case DOWNLOAD_IN_QUEUE:
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            if (downloading && download != null) {
                LOG.info("Abandoning download of %s", deviceFileName);
                setInQueueIgnoringOrDeleting(delete);
                download.getDownload().abandon(DownloadStatus.AbandonCause.Deferred);
            }
            break;
        case DOWNLOAD_IN_QUEUE_IGNORING:
        case DOWNLOAD_IN_QUEUE_DELETE:
        case DOWNLOAD_IN_QUEUE_RESTART:
            setInQueueIgnoringOrDeleting(delete);
            break;
        case ABANDONED:
        case AWAITING_DOWNLOAD:
        case AWAITING_DELETION:
        case IGNORED:
            if (delete) {
                setAwaitingDeletion(STREAMING_ONLY_REASON);
            } else {
                state = ProcessedFileState.IGNORED;
            }
            break;
        default:
            break;
        }

        return false;
    }

    private void setInQueueIgnoringOrDeleting(boolean delete)
    {
        if (delete) {
            state = ProcessedFileState.DOWNLOAD_IN_QUEUE_DELETE;
            deletionReason = STREAMING_ONLY_REASON;
        } else {
            state = ProcessedFileState.DOWNLOAD_IN_QUEUE_IGNORING;
        }
    }

    // ---- user requests on failed downloads

    public void retry()
    {
        if (state == ProcessedFileState.ABANDONED) {
            state = ProcessedFileState.AWAITING_DOWNLOAD;
        }
    }

    public void userAbandoned()
    {
        if (state == ProcessedFileState.ABANDONED) {
            state = ProcessedFileState.IGNORED;
        }
    }

    /**
     * Log and incident files are ignored on cancel; other types go back to awaiting download with
     * the cancelling session recorded, so their download is created cancelled.
     */
    public void cancel(AuditSession auditSession)
    {
        switch (state) {
        case ABANDONED:
        case AWAITING_DOWNLOAD:
            switch (fileType) {
            case PSS_EVENT_LOG:
            case EXTERNAL_LOG:
            case MOBILE_APP_INCIDENT:
                state = ProcessedFileState.IGNORED;
                break;
            default:
                cancelAuditSession = auditSession;
                state = ProcessedFileState.AWAITING_DOWNLOAD;
                break;
            }
            break;
        default:
            break;
        }
    }

    public boolean isCancellationRequested()
    {
        return cancelAuditSession != null;
    }

    public AuditSession getCancelAuditSession()
    {
        return cancelAuditSession;
    }

    public void shutdown()
    {
        downloadFinished();
        state = ProcessedFileState.IGNORED;
    }

    // ---- the transfer

    public boolean isDownloadActive()
    {
        return state == ProcessedFileState.DOWNLOAD_IN_QUEUE || state == ProcessedFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD;
    }

    public DownloadBatch.DownloadBatchEntry getDownloadEntry()
    {
        return download;
    }

    /** The batch entry of the download just created for this file; a requested cancel is used up. */
    public void downloadCreated(DownloadBatch.DownloadBatchEntry entry)
    {
        download = entry;
        cancelAuditSession = null;
        state = ProcessedFileState.DOWNLOAD_IN_QUEUE;
    }

    /**
     * A main media file whose group holds other files is downloaded after the group's non-media
     * and prerecord files, which this returns.
     */
    public List<DownloadFileData> getDownloadAfter()
    {
        if (fileType.isMedia() && !prerecord && fileGroup != null && fileGroup.getFiles().size() > 1) {
            return fileGroup.getFiles().stream()
                    .filter(f -> f != this && (!f.getFileType().isMedia() || f.isPrerecording()))
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    /**
     * The download asks the agent to upload the file: accepted only while the file is queued and
     * has no upload outstanding.
     */
    public boolean maybeAcceptDownloadRequest(FileReadRequest request)
    {
        if (state != ProcessedFileState.DOWNLOAD_IN_QUEUE || downloadRequest != null) {
            return false;
        }

        downloadRequest = request;
        state = ProcessedFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD;
        return true;
    }

    /** Whether the transfer is being abandoned on purpose (ignored, deleted or restarted). */
    public boolean isAwaitingDownloadAbandonment()
    {
        switch (state) {
        case DOWNLOAD_IN_QUEUE_IGNORING:
        case DOWNLOAD_IN_QUEUE_DELETE:
        case DOWNLOAD_IN_QUEUE_RESTART:
            return true;
        default:
            return false;
        }
    }

    /** The accepted upload request is sent to the agent now; it stays current until it completes. */
    public FileReadRequest recordIssuingUploadCommand()
    {
        currentUploadRequest = downloadRequest;
        downloadRequest = null;

        if (state == ProcessedFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD) {
            state = ProcessedFileState.DOWNLOAD_IN_QUEUE;
        }

        return currentUploadRequest;
    }

    public boolean isCurrentUploadRequest(FileReadRequest request)
    {
        return request != null && request == currentUploadRequest;
    }

    /** The agent finished the upload command; error is null unless it failed. */
    public void uploadRequestComplete(String error)
    {
        final FileReadRequest request = currentUploadRequest;

        currentUploadRequest = null;

        if (request != null) {
            request.close(error);
        }
    }

    /** A queued upload request that was never sent is closed; the file stays queued. */
    public void abandonPendingUpload()
    {
        if (state == ProcessedFileState.DOWNLOAD_IN_QUEUE_PENDING_UPLOAD) {
            if (downloadRequest != null) {
                downloadRequest.close(null);
                downloadRequest = null;
            }

            state = ProcessedFileState.DOWNLOAD_IN_QUEUE;
        }
    }

    /**
     * The download ended: any upload request still open is closed. The batch entry is kept, so a
     * late callback of an older download can be told apart.
     */
    public void downloadFinished()
    {
        if (downloadRequest != null) {
            downloadRequest.close("Download abandoned");
            downloadRequest = null;
        }

        if (currentUploadRequest != null) {
            currentUploadRequest.close("Download abandoned");
            currentUploadRequest = null;
        }
    }

    /**
     * Each in-queue state falls back to the state it was heading for: plain queue entries become
     * ABANDONED, while the ignore, delete and restart variants become IGNORED, AWAITING_DELETION
     * and NEW.
     */
    public void downloadAbandoned(DownloadStatus.AbandonCause abandonCause)
    {
        switch (state) {
        case DOWNLOAD_IN_QUEUE:
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            abandonPendingUpload();
            state = ProcessedFileState.ABANDONED;
            break;
        case DOWNLOAD_IN_QUEUE_IGNORING:
            state = ProcessedFileState.IGNORED;
            break;
        case DOWNLOAD_IN_QUEUE_DELETE:
            state = ProcessedFileState.AWAITING_DELETION;
            break;
        case DOWNLOAD_IN_QUEUE_RESTART:
            state = ProcessedFileState.NEW;
            break;
        default:
            break;
        }
    }

    /**
     * The download finished (done, duplicate or cancelled). The device copy is then deleted; a
     * synthetic photo has none, so it is simply downloaded. A file whose transfer was being
     * ignored, deleted or restarted goes on as it was heading.
     */
    public void downloadCompleted(String did, DownloadState downloadState)
    {
        LOG.info("DEV %s download of %s finished %s in state %s", did, deviceFileName, downloadState, state);

        switch (state) {
        case DOWNLOAD_IN_QUEUE:
        case DOWNLOAD_IN_QUEUE_PENDING_UPLOAD:
            if (syntheticPhotoSpec != null) {
                state = ProcessedFileState.DOWNLOADED;
            } else {
                setAwaitingDeletion(downloadState == DownloadState.sCancelled ? "cancelled" : "downloaded");
            }
            break;
        case DOWNLOAD_IN_QUEUE_IGNORING:
            state = ProcessedFileState.IGNORED;
            break;
        case DOWNLOAD_IN_QUEUE_DELETE:
            state = ProcessedFileState.AWAITING_DELETION;
            break;
        case DOWNLOAD_IN_QUEUE_RESTART:
            state = ProcessedFileState.NEW;
            break;
        default:
            break;
        }
    }

    @Override
    public String toString()
    {
        return deviceFileName + " (" + state + ")";
    }
}
