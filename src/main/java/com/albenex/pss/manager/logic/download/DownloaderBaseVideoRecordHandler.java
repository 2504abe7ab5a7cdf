/*
 * Keeps the video record of a downloaded recording in videoFile, which the base class reads and
 * sets only through getDeviceFile and setDeviceFile. Until analysis has filled the record, the
 * date getters fall back to the file's modification time. saveCompletedRecord turns the analysis
 * result, signature result and timestamp into digests and a verification state, hands them all to
 * VideoFileUpdater, and keeps the record it returns. The pushed-upload overload builds its own
 * audit components and then delegates to the six-argument form.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.VideoJwsSignatureWrapper;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.util.JsonUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Record keeping of a downloaded recording: the video file record is found or made by its local
 * name, and on completion it is filled from the analysis of the downloaded media.
 */
public abstract class DownloaderBaseVideoRecordHandler extends DownloaderBaseFileRecordHandler {

    /**
     * Passed unchanged to VideoFileUpdater.updateAfterDownload beside the analysed file start
     * time; this class never reads it otherwise.
     */
    protected final boolean preferExistingVideoStartTime;
    /**
     * Fallback location for the saved record, used when there is no analysis result or it carries
     * no location.
     */
    protected final GeoLocation importLocation;
    /**
     * Null until setDeviceFile is called; saveCompletedRecord replaces it with the record the
     * updater returns.
     */
    protected VideoFile videoFile;

    protected DownloaderBaseVideoRecordHandler(Logic logic, DeviceController deviceController, String localFilename,
            String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
            GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
            boolean preferExistingVideoStartTime, GeoLocation importLocation) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType, locationSource, gpsFilter);
        this.preferExistingVideoStartTime = preferExistingVideoStartTime;
        this.importLocation = importLocation;
    }

    @Override
    public DeviceFile getDeviceFile() {
        return videoFile;
    }

    @Override
    protected void setDeviceFile(DeviceFile deviceFile) {
        // Callers must pass a VideoFile; any other DeviceFile fails here with a
        // ClassCastException.
        videoFile = (VideoFile)deviceFile;
    }

    /** The start of the recording as known before analysis: the record's, else the file time. */
    public Date getMediaFileStartDate() {
        // Example: a record with a start time gives that time, while a record whose start is null,
        // or no record at all, gives mtime, which may itself be null.
        Date start = videoFile != null ? videoFile.getStartTimeStamp() : null;
        return start != null ? start : mtime;
    }

    public Date getMediaFileEndDate() {
        // With no end on the record the end equals the start, so the range of an unanalysed file
        // is the single instant from getMediaFileStartDate.
        Date end = videoFile != null ? videoFile.getEndTimeStamp() : null;
        return end != null ? end : getMediaFileStartDate();
    }

    @Override
    public void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage,
            DownloadSignatureRetrievalResult signatureResult, VideoFileTrustedTimestamp trustedTimestamp,
            LogAuditComponents auditComponents, AuditLocation auditLocation) {
        // Holds at most two digests: the SHA-256 of the downloaded content, and the JWS wrapper
        // when the signature was retrieved.
        List<FileDigest> digests = new ArrayList<>();
        byte[] fileDigest = videoInfo != null ? videoInfo.getFileDigest() : null;
        if (fileDigest != null) {
            digests.add(new FileDigest(FileDigest.WhenCreated.DOWNLOAD, new Digest(Digest.DigestType.SHA_256, fileDigest)));
        }
        // Stays NO_SIGNATURE for a null result and for any result other than SUCCESS or ERROR,
        // such as the unsupported result of stream fetches.
        SignatureVerificationResultType verifyResult = SignatureVerificationResultType.NO_SIGNATURE;
        if (signatureResult != null && signatureResult.getResult() == DownloadSignatureRetrievalResult.DownloadFileSignatureResult.SUCCESS) {
            // The wrapper stores the JWS together with the device id, remote name, expected size
            // and computed digest, so it can be checked later without the device.
            VideoJwsSignatureWrapper wrapper = new VideoJwsSignatureWrapper();
            wrapper.jws = signatureResult.jws;
            wrapper.downloadDid = deviceController.getDid();
            wrapper.deviceFileName = remoteFilename;
            wrapper.size = fileSize;
            wrapper.computedDigest = fileDigest;
            // With no computed digest both the digest and its type stay null in the wrapper.
            wrapper.computedDigestType = fileDigest != null ? Digest.DigestType.SHA_256 : null;
            digests.add(new FileDigest(FileDigest.WhenCreated.DOWNLOAD_SIGNATURE, Digest.DigestType.JWS_WRAPPER,
                    JsonUtil.serialize(wrapper).getBytes(StandardCharsets.UTF_8)));
            // Checked later against the stored wrapper.
            verifyResult = SignatureVerificationResultType.NOT_VERIFIED;
        }
        else if (signatureResult != null && signatureResult.getResult() == DownloadSignatureRetrievalResult.DownloadFileSignatureResult.ERROR) {
            verifyResult = SignatureVerificationResultType.VERIFICATION_ERROR;
        }
        // A one-element list when a timestamp was given, otherwise null rather than an empty list.
        List<VideoFileTrustedTimestamp> trustedTimestamps = trustedTimestamp != null ? List.of(trustedTimestamp) : null;

        VideoDownloadInfo vi = videoInfo;
        GeoLocation location = vi != null && vi.getLocation() != null ? vi.getLocation() : importLocation;
        // Prefers the analysed post-bookmark offset and otherwise uses the value set on the
        // handler through setPostBookmark.
        Long postBookmark = vi != null && vi.getPostBookmarkOffsetMillis() != null ? vi.getPostBookmarkOffsetMillis() : postBookmarkOffsetMillis;
        // The updater is looked up from the dependency resolver on each completion rather than
        // held in a field.
        VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
        // When vi is null every analysed value takes a default: false for flags, null for objects,
        // 0 for numbers, and mtime for the file start. The download time is the moment of this
        // call.
        videoFile = videoFileUpdater.updateAfterDownload(videoFile, auditLocation, new Date(), videoFile.getBurnFlags(),
                vi != null && vi.isPreRecording(), vi != null ? vi.getRecordingStartTime() : null,
                vi != null && vi.getFileStartTime() != null ? vi.getFileStartTime() : mtime, preferExistingVideoStartTime,
                vi != null ? vi.getDuration() : null, vi != null ? vi.getEndOfRecording() : null, 0, 0, 0, 0,
                vi != null ? vi.getRecordingUuid() : null, vi != null ? vi.getIndex() : null, vi != null ? vi.getPrerecordSecs() : null,
                vi != null ? vi.getOperatorMetadata() : null, 0, vi != null ? vi.getFrameWidth() : 0, vi != null ? vi.getFrameHeight() : 0,
                vi != null ? vi.getVideoDar() : null, vi != null ? vi.getTicksPerFrame() : 0, vi != null ? vi.getTransform() : null,
                vi != null ? vi.getVideoCodec() : 0, vi != null ? vi.getAudioCodec() : 0, auditComponents,
                vi != null ? vi.getFrameRateResult() : null, vi != null ? vi.getAudioCheckResult() : null, location, locationSource,
                vi != null ? vi.getBookmarks() : null, postBookmark, bytesWrittenToStorage,
                vi != null ? vi.getPrerecordTransition() : 0L, digests, trustedTimestamps,
                vi != null ? vi.getMediaProps() : null, vi != null ? vi.getAssetInfo() : null, verifyResult, null, null,
                vi != null && vi.isRoutineRecording());
    }

    /**
     * For uploads pushed by a device: the audit entry's session, device and location are logged
     * against the video as a pushed-upload entry.
     */
    public void saveCompletedRecord(VideoDownloadInfo videoInfo, long bytesWrittenToStorage,
            DownloadSignatureRetrievalResult signatureResult, AuditEntry auditEntry, AuditLocation auditLocation) {
        // Attributes the entry to the pushing user and client; with no audit entry the SYSTEM
        // session is used.
        AuditSession session = auditEntry != null ? new AuditSession(auditEntry.getUser(), auditEntry.getClient()) : AuditSession.SYSTEM;
        LogAuditComponents components = new LogAuditComponents(AuditEntryBuilder.create(session)
                .withSafeAffectedDevice(getDevice()).withLocation(auditLocation),
                AuditTemplateType.DOWNLOAD_VIDEO_FILE_PUSHED, remoteFilename, bytesWrittenToStorage);
        // No trusted timestamp is passed, so a pushed upload is saved with no timestamp list.
        saveCompletedRecord(videoInfo, bytesWrittenToStorage, signatureResult, null, components, auditLocation);
    }
}
