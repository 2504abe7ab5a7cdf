package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;

/**
 * Keeps the database record (and the reserved, locked file-store space) of one download: creates
 * or finds the record, reserves space, saves the result and cleans up.
 */
public interface DownloaderFileRecordHandler {

    enum InitDownloadResult {
        READY_FOR_DOWNLOAD,
        ALREADY_DOWNLOADED,
        FILE_TOO_LARGE
    }

    /** Creates or finds the record of the file and says whether it needs downloading. */
    InitDownloadResult initDownload();

    void reserveSpaceAndLockFile() throws FileStoreUnavailableException, FilesystemFull, FileDeletedException, FileStoreLockException;

    DeviceFile getDeviceFile();

    void setCompanionAppMetadataFileName(String companionAppMetadataFileName);

    void setPostBookmark(Long postBookmarkOffsetMillis);

    void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage, DownloadSignatureRetrievalResult signatureResult,
            VideoFileTrustedTimestamp trustedTimestamp, LogAuditComponents auditComponents, AuditLocation auditLocation);

    /** Releases the lock and, for an unfinished download, the partly written data and its reservation. */
    void cleanupDownload();

    /** The download was cancelled: removes the record that was made for it. */
    void mediaFileDeleted();

    DownloaderMothballedFileRecord mothball();

    void restoreFromMothball(DownloaderMothballedFileRecord record);

    /** Takes back only the record from a mothball, so that a cancelled download can remove it. */
    void restoreDeviceFileFromMothball(DownloaderMothballedFileRecord record);
}
