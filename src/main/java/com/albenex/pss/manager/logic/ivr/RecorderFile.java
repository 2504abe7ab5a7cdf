/*
 * Manages one file of an IVR recording on a local video channel, either freshly recorded or
 * recovered from an earlier file. For a fresh file, openForWriting creates or finds the VideoFile
 * entity, reserves disk space and returns a write channel on an exclusive file-store file. The
 * recorder then calls increaseAllocation, reopenForDigest and finally recordingComplete or
 * recordingAborted. The recover path copies readable content from an older file into a new one.
 * The fields vf and fsf are set by createVideoFile, and every later call relies on them, so one of
 * the two creating paths must run first.
 */
package com.albenex.pss.manager.logic.ivr;

import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderFile;
import com.albenex.pss.ivr.recorder.LocalVideoInputUtil;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.WritableByteChannel;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.mutable.MutableLong;

class RecorderFile implements LocalVideoInputRecorderFile {
    private static final Log LOG = Log.makeLog();

    /**
     * Source files of this size or smaller are not copied: they are only deleted and unreserved,
     * so success stays false and the new file is aborted.
     */
    private static final int MIN_RECOVER_SIZE = 4096;

    private final Logic logic;
    private final IvrRecordingSessionController recording;
    private final IvrRecordingOwnerTracker ownerTracker;

    private LocalVideoChannel channel;
    private Instant recordingStartTime;
    private Instant startTime;
    private UUID recordingId;
    private int index;
    private String fileName;
    private VideoFile vf;
    private ExclusiveFileStoreFile fsf;

    public RecorderFile(Logic logic, IvrRecordingSessionController recording, IvrRecordingOwnerTracker ownerTracker, LocalVideoChannel channel,
            Instant recordingStartTime, UUID recordingId, Instant startTime, int index, String fileName) {
        this.logic = logic;
        this.recording = recording;
        this.ownerTracker = ownerTracker;
        this.channel = channel;
        this.recordingStartTime = recordingStartTime;
        this.recordingId = recordingId;
        this.startTime = startTime;
        this.index = index;
        this.fileName = fileName;
    }

    /**
     * Rebuilds srcVf's content into a new file with this object's name and timing, then removes
     * the source. Any outcome other than a full copy ends in recordingAborted, including the early
     * return when srcVf has no file space.
     */
    public void recover(VideoFile srcVf, boolean endOfRecording) {
        boolean success = false;

        try {
            if (srcVf.getFileSpace() == null) {
                return;
            }

            try (LockedFileStoreFile src = logic.getLockedFileStoreFile(srcVf)) {
                // For example, a size of 4096 skips the copy, while 4097 creates and fills a new
                // file.
                if (srcVf.safeGetSize() > MIN_RECOVER_SIZE) {
                    // The new file reserves as much space as the source currently occupies, so the
                    // copy cannot outgrow its reservation.
                    createVideoFile(srcVf.getDevice(), srcVf.getOperator(), srcVf.getBurnFlags(), srcVf.safeGetSize());

                    LOG.info("Recovering file %s -> %s", srcVf.getName(), vf.getName());
                    try (InputStream is = src.read()) {
                        MutableLong recoveredFileSize = new MutableLong();
                        // recoverFile reads up to src.getLength() from the source and writes into
                        // fsf. It stores the number of bytes written in recoveredFileSize, which
                        // becomes the recorded file size.
                        VideoDownloadInfo vi = LocalVideoInputUtil.recoverFile(is, src.getLength(), false, fsf, recoveredFileSize);
                        // The recovered digest arrives as raw data and is wrapped with the default
                        // digest type; with no digest, the entity gets no digest list.
                        Digest digest = (vi.getFileDigest() == null ? null : new Digest(DigestController.DEFAULT_DIGEST_TYPE, vi.getFileDigest()));
                        // A recovered file is completed with no audit user or operator, and its
                        // audit text is marked " (recovered)".
                        completeFile(srcVf.getDevice(), vi, null, true, endOfRecording, null, recoveredFileSize.getValue(), digest);
                        recording.recoveredVideoFile(srcVf, vf);
                        LOG.info("File recovery successful %s -> %s", srcVf.getName(), vf.getName());
                        success = true;
                    }
                }
                // Reached whether or not a copy was made: the source is always discarded and its
                // space released unless an exception occurred before this point.
                src.deleteEventually();
                logic.unreserveDeviceFileSpace(srcVf);
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to recover file %s", srcVf.getName());
        } finally {
            // Covers both the skipped copy and any thrown error, so a partly created destination
            // file is deleted and unreserved.
            if (!success) {
                recordingAborted();
            }
        }
    }

    @Override
    public WritableByteChannel openForWriting(byte burnFlags, long maxFileSize) throws IOException, FilesystemFull, FileStoreLockException {
        // The device is resolved from the channel on each call rather than being stored.
        DeviceController dc = logic.ivrLogic().getChannelDeviceController(channel);
        LOG.info("Started recording file %s", fileName);
        // Sets vf and fsf; the session is told about the file and writing starts only after the
        // space is reserved.
        createVideoFile(dc.getDevice(), ownerTracker.getUser(), burnFlags, maxFileSize);
        recording.addVideoFile(vf);
        return fsf.write();
    }

    @Override
    public InputStream reopenForDigest() throws IOException {
        return fsf.read();
    }

    /**
     * Finds or creates the entity and then reserves maxFileSize. The reservation call returns the
     * entity to use from then on, so vf is replaced. FileDeletedException is turned into
     * IOException because the recorder interface does not declare it.
     */
    private void createVideoFile(Device device, PssUserOrGroup operator, byte burnFlags, long maxFileSize) throws FilesystemFull, IOException {
        vf = saveVideoFileForIvrRecorder(device, fileName, fileName, operator, Date.from(startTime),
                Date.from(recordingStartTime), recordingId, index, burnFlags);
        try {
            vf = (VideoFile) logic.reserveSpaceForDeviceFile(vf, maxFileSize, null);
        } catch (FileDeletedException e) {
            throw new IOException("Recording file deleted");
        }
        // The exclusive file is opened only after the reservation succeeds, so a FilesystemFull
        // leaves fsf unset.
        fsf = logic.getExclusiveFileStoreFile(vf);
    }

    /**
     * Returns the video already recorded for this device and file name, or saves a new one for
     * the recorder, under the device's video lock so two recorders cannot both create it.
     */
    private VideoFile saveVideoFileForIvrRecorder(Device device, String localName, String name, PssUserOrGroup operator, Date startTimestamp,
            Date recordingStartTimestamp, UUID recordingId, int index, byte burnFlags) {
        EntityRepositoryFactory entityRepositoryFactory = logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
        synchronized (logic.threadLocker().getLockForDeviceVideoFiles(device)) {
            try (VideoFileRepository videoFileRepo = entityRepositoryFactory.create(VideoFileRepository.class)) {
                // A video with the same device and local name is reused, so reopening a file name
                // does not create a duplicate entity.
                VideoFile videoFile = videoFileRepo.find(device, localName, true, false);
                if (videoFile == null) {
                    LOG.info("VidForIvr: Creating video: device=%s, name=%s", device.getDisplayId(), localName);
                    videoFile = new VideoFile(device, localName, name, startTimestamp, null, operator, false, recordingId, index, 0, operator);
                    videoFile.setRecordingStartTimeStamp(recordingStartTimestamp);
                    videoFile.setDownloadTimeStamp(new Date());
                    videoFile.setBurnFlags(burnFlags);
                    videoFileRepo.save(videoFile);
                }
                // Both a found entity and a new one are initialised before the changes are
                // committed.
                videoFileRepo.initialise(videoFile);
                videoFileRepo.saveChanges();
                return videoFile;
            }
        }
    }

    @Override
    public void increaseAllocation(long newMaxFileSize) throws IOException, FilesystemFull {
        try {
            logic.increaseSpaceForDeviceFile(vf, newMaxFileSize);
        } catch (FileDeletedException e) {
            throw new IOException("Failed to increase file size allocation");
        }
    }

    @Override
    public void recordingComplete(Codec videoCodec, int frameWidth, int frameHeight, VideoDar dar, int ticksPerFrame, Codec audioCodec,
            long durationTicks, boolean endOfRecording, long fileSize, Digest digest) {
        // The owner is looked up as of the file's start time; with no owner, the audit is
        // attributed to the system user and no operator metadata is stored.
        PssUserOrGroup operator = ownerTracker.getUser(startTime);
        AuditUser auditUser;
        if (operator == null) {
            auditUser = AuditUser.SYSTEM_USER;
        } else {
            auditUser = logic.getAuditEntryUser(operator, null);
        }
        DeviceController dc = logic.ivrLogic().getChannelDeviceController(channel);
        // A null codec is stored as database value 0, and the transform is always the identity
        // matrix.
        VideoDownloadInfo vi = new VideoDownloadInfo(null, null, null, null, durationTicks, null, Boolean.valueOf(endOfRecording), null, frameWidth,
                frameHeight, dar, ticksPerFrame, videoCodec == null ? 0 : videoCodec.dbValue(), audioCodec == null ? 0 : audioCodec.dbValue(),
                SimpleTransformMatrix.IDENT, null, null, null, null, null, null, 0L, false, null, null, false);

        // The digest audit event is logged before the entity update in completeFile.
        if (digest != null) {
            logic.log(AuditLog.videoEvent(AuditEntry.EventType.IVR_RECORDED_FILE_DIGEST, new AuditSession(auditUser, null), vf, dc.getDevice(),
                    "Digest: " + digest, digest));
        }

        completeFile(dc.getDevice(), vi, auditUser, false, endOfRecording, operator, fileSize, digest);
    }

    /**
     * Shared by the recorded and recovered paths. It builds the audit entry, operator metadata and
     * digest list, updates the entity, closes the file and notifies the session.
     */
    private void completeFile(Device device, VideoDownloadInfo vi, AuditUser auditUser, boolean recovered, boolean endOfRecording,
            PssUserOrGroup operator, long fileSize, Digest digest) {
        LogAuditComponents auditEntry = new LogAuditComponents(AuditEntryBuilder.create(new AuditSession(auditUser, null))
                .withSafeAffectedDevice(device), AuditTemplateType.RECORDED_FILE, fileName + (recovered ? " (recovered)" : ""));
        DeviceOperatorMetadata operatorMetadata = operator == null ? null : new DeviceOperatorMetadata(operator);
        List<FileDigest> videoFileDigest = digest == null ? null : List.of(new FileDigest(FileDigest.WhenCreated.WHEN_RECORDED_LOCAL, digest));
        VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
        // The updater returns the saved entity, which replaces vf. fileSize, duration, frame
        // geometry and codecs come from the arguments or vi.
        vf = videoFileUpdater.updateAfterDownload(vf, null, DateUtil.getNow(), vf.getBurnFlags(), false,
                Date.from(recordingStartTime), Date.from(startTime), true, vi.getDuration(), endOfRecording, 0, 0, 0, 0, recordingId, index, null,
                operatorMetadata, 0, vi.getFrameWidth(), vi.getFrameHeight(), vi.getVideoDar(), vi.getTicksPerFrame(), vi.getTransform(),
                vi.getVideoCodec(), vi.getAudioCodec(), auditEntry, vi.getFrameRateResult(), vi.getAudioCheckResult(), null, null,
                vi.getBookmarks(), null, fileSize, 0L, videoFileDigest, null, null, null, null, null, null, false);

        // Closing happens only after the entity is updated; fsf is null if the exclusive file was
        // never opened.
        if (fsf != null) {
            fsf.close();
        }

        // The session learns of completion only after the entity holds its final metadata.
        recording.completedVideoFile(vf);
    }

    @Override
    public void recordingAborted() {
        if (fsf != null) {
            fsf.deleteEventually();
            fsf.close();
        }
        logic.unreserveDeviceFileSpace(vf);
    }
}
