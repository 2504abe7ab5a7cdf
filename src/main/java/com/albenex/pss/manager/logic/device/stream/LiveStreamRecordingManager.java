/*
 * Records a device's live AvStream into rolling video files, keeping at most one
 * LocalVideoInputRecorder per source DeviceController. startRecording fetches the device stream
 * and builds a recorder with createRecorder. The footage is filed under a companion controller
 * whose id ends in "-live". stopRecording and shutdown stop recorders and then shut them down.
 * Every recorder runs on one shared single-threaded scheduled executor. The inner Services object
 * names each file segment and creates its VideoFile record with reserved space; when a segment
 * ends it writes codec, duration, digest and audit data, or, if aborted, deletes the file and
 * releases the reservation.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.ivr.IvrBurninConfig;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.input.SimpleLocalVideoChannel;
import com.albenex.pss.ivr.recorder.AbnormalRecordingStopReason;
import com.albenex.pss.ivr.recorder.BurninFormat;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecordSession;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorder;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderFile;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderServices;
import com.albenex.pss.ivr.recorder.TextualBurninFormat;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.ActivationMethod;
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
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.WritableByteChannel;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

public class LiveStreamRecordingManager {

    /**
     * Timestamps have one-second resolution, so two segments starting in the same second would
     * collide; prepareRecorderFile adds a numeric suffix to tell them apart.
     */
    private final static DateUtil.ThreadsafeSimpleDateFormat FILENAME_FORMAT = new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'-'HHmmss");
    private static final Log LOG = Log.makeLog();

    /**
     * Keyed by the source controller, not the "-live" one. It is read and changed only inside
     * synchronized methods, and an entry means recording is active.
     */
    private HashMap<DeviceController, LocalVideoInputRecorder> recorders = new HashMap<>();
    /**
     * All recorders share this one thread through Services.getExecutor, so their scheduled work
     * runs one task at a time; shutdownNow in shutdown also drops any queued tasks.
     */
    private ScheduledExecutorService executor;
    private Logic logic;
    private final EntityRepositoryFactory entityRepositoryFactory;

    public LiveStreamRecordingManager(Logic logic, EntityRepositoryFactory entityRepositoryFactory) {
        this.logic = logic;
        this.entityRepositoryFactory = entityRepositoryFactory;
        executor = ThreadUtil.newSingleThreadScheduledExecutor("live-stream-recorder", 0L, false, false);
    }

    /**
     * Every recorder is stopped before any is shut down; the map is then cleared so a later
     * startRecording would build new recorders.
     */
    public synchronized void shutdown() {
        for (LocalVideoInputRecorder recorder : this.recorders.values()) {
            recorder.stop();
        }
        for (LocalVideoInputRecorder recorder : this.recorders.values()) {
            recorder.shutdown();
        }

        recorders.clear();
        executor.shutdownNow();
    }

    public void toggleRecording(DeviceController dc, boolean record) {
        if (record) {
            startRecording(dc);
        } else {
            stopRecording(dc);
        }
    }

    public synchronized void startRecording(DeviceController dc) {
        // A repeated start is a no-op: the running recorder is kept and the stream is not fetched
        // again.
        if (recorders.containsKey(dc)) {
            return;
        }

        AvStream deviceStream = this.logic.deviceLogic().getLiveStreamManager().getDeviceStream(dc.getDid(), null, null);
        // createRecorder has already called record(), so the stored recorder is running before the
        // live flag is set.
        this.recorders.put(dc, createRecorder(dc, deviceStream));
        dc.setIsRecordingLive(true);
    }

    public synchronized void stopRecording(DeviceController dc) {
        // Removing before stopping lets a later startRecording create a fresh recorder. The live
        // flag is cleared even when no recorder was present.
        LocalVideoInputRecorder rec = this.recorders.remove(dc);
        if (rec != null) {
            rec.stop();
            rec.shutdown();
        }
        dc.setIsRecordingLive(false);
    }

    private LocalVideoInputRecorder createRecorder(DeviceController dc, AvStream stream) {
        // For example, a source did "cam7" gives "cam7-live". findOrAddDeviceController reuses
        // that controller if it already exists, so repeated recordings go to the same device.
        String liveDid = dc.getDid() + "-live";
        DeviceController liveDc = this.logic.deviceLogic().findOrAddDeviceController(liveDid);
        liveDc.setupSource(dc.getDisplayId() + "-live");

        // The default burn-in config gets a space and a "timing" element appended;
        // burninRequiresTimingAnalysis returning true goes with this.
        IvrBurninConfig burninConfig = IvrBurninConfig.createDefault(logic.getServerBundle(), false);
        burninConfig.addSpace();
        burninConfig.addElement("timing");
        BurninFormat burninFormat = new TextualBurninFormat(burninConfig, null);
        // The live controller's short id serves as both channel identifiers, and the same stream
        // is passed for both stream arguments.
        SimpleLocalVideoChannel slvc = new SimpleLocalVideoChannel(liveDc.getShortId(), liveDc.getShortId(), liveDid, stream, stream, burninFormat);

        // One Services object acts as both the recorder services and the record session
        // (startRecording returns this), so the file-naming state lasts for the recorder's whole
        // life.
        Services services = new Services(liveDc, dc, slvc);
        LocalVideoInputRecorder recorder = new LocalVideoInputRecorder(services);
        recorder.record();
        return recorder;
    }

    /**
     * Callback provider for one recorder. It reads the enclosing manager's logic, executor and
     * repository factory, and files footage under liveDc while taking operator details from
     * originalDc.
     */
    class Services implements LocalVideoInputRecorderServices, LocalVideoInputRecordSession {

        private DeviceController liveDc;
        private DeviceController originalDc;
        private LiveStatsTracker statsTracker = logic.getLiveStatsTracker();
        /**
         * lastFileName and suffix are touched only by prepareRecorderFile. lastFileName starts
         * null, so the first call always resets suffix to 1.
         */
        private String lastFileName;
        private int suffix;
        private SimpleLocalVideoChannel channel;

        Services(DeviceController liveDc, DeviceController originalDc, SimpleLocalVideoChannel channel) {
            this.liveDc = liveDc;
            this.originalDc = originalDc;
            this.channel = channel;
        }

        @Override
        public ScheduledExecutorService getExecutor() {
            return executor;
        }

        @Override
        public List<LocalVideoChannel> getChannels() {
            return CollectionUtil.singletonListOrEmpty(channel);
        }

        @Override
        public int getFileDurationSecs() {
            // Segments roll every 900 seconds (15 minutes).
            return 15 * 60;
        }

        @Override
        public LocalVideoInputRecorderFile prepareRecorderFile(LocalVideoChannel channel, Instant recordingStartTime, UUID recordingId, Instant startTime, int index, String extension) {
            // Trace: the first segment starting at 09:30:05 gets no suffix ("live-…-093005") and
            // suffix becomes 2. A second segment in that same second gets "live-…-0930052". A
            // segment in a later second resets suffix to 1.
            String baseFileName = "live-" + FILENAME_FORMAT.format(Date.from(startTime));
            // Files starting within the same second get a numeric suffix
            if (!StringUtil.areEqual(lastFileName, baseFileName)) {
                lastFileName = baseFileName;
                suffix = 1;
            }
            if (suffix > 1) {
                baseFileName = baseFileName + suffix;
            }
            suffix++;
            String fileName = baseFileName + extension;
            return new RecorderFile(recordingStartTime, recordingId, startTime, index, fileName);
        }

        @Override
        public void recordingFailed(AbnormalRecordingStopReason reason) {

        }

        @Override
        public String getGpsBurnin() {
            return null;
        }

        @Override
        public void bytesWritten(int bytes) {
            // Bytes written count toward the shared live footage statistics.
            statsTracker.trackFootageBytesWritten(bytes);
        }

        @Override
        public boolean enableTimingAnalysis() {
            return false;
        }

        @Override
        public boolean useVideoStreamTimestamps(LocalVideoChannel channel) {
            // Whether stream timestamps are used is decided by an init setting, the same for every
            // channel.
            return logic.getInitSettings().getDeviceLiveRecordUseVideoStreamTimestamps();
        }

        @Override
        public boolean rollFileWhenNoAudioOrVideo() {
            return true;
        }

        @Override
        public AvStreamConstraints getAvStreamConstraints(LocalVideoChannel input) {
            AvStreamConstraints c = new AvStreamConstraints();
            // Only the bluescreen constraint is set, from init settings; the other constraints
            // keep their defaults.
            c.bluescreen = logic.getInitSettings().getDeviceLiveRecordBlueScreen();
            return c;
        }

        @Override
        public boolean burninRequiresTimingAnalysis(LocalVideoChannel input) {
            return true;
        }

        @Override
        public LocalVideoInputRecordSession startRecording() {
            return this;
        }

        /**
         * One per file segment. openForWriting comes first and sets vf and fsf, increaseAllocation
         * may follow, and then either recordingComplete or recordingAborted ends it. Both vf and
         * fsf are null until openForWriting has set them.
         */
        class RecorderFile implements LocalVideoInputRecorderFile {

            private Instant recordingStartTime;
            private Instant startTime;
            private UUID recordingId;
            private int index;
            private String fileName;
            private VideoFile vf;
            private ExclusiveFileStoreFile fsf;

            public RecorderFile(Instant recordingStartTime, UUID recordingId, Instant startTime, int index, String fileName) {
                super();
                this.recordingStartTime = recordingStartTime;
                this.recordingId = recordingId;
                this.startTime = startTime;
                this.index = index;
                this.fileName = fileName;
            }

            @Override
            public WritableByteChannel openForWriting(byte burnFlags, long maxFileSize) throws IOException, FilesystemFull, FileStoreLockException {
                // The generated file name is used as both the local name and the display name. The
                // record is owned by the live device, while the operator comes from the source
                // controller.
                this.vf = saveVideoFileForRecorder(liveDc.getDevice(), this.fileName, this.fileName, originalDc.getAssignedOperator(), Date.from(startTime), this.recordingId, this.index, burnFlags);
                LOG.info("Started recording file %s", fileName);

                try {
                    // The VideoFile returned by the reservation replaces vf. A deleted file is
                    // reported to the recorder as an IOException, as in increaseAllocation.
                    this.vf = (VideoFile) logic.reserveSpaceForDeviceFile(this.vf, maxFileSize, null);
                } catch (FileDeletedException e) {
                    throw new IOException("Recording file deleted");
                }
                // The exclusive file is kept in fsf so it can be closed on completion, or deleted
                // and closed on abort.
                fsf = logic.getExclusiveFileStoreFile(vf);
                return fsf.write();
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
            public InputStream reopenForDigest() throws IOException {
                return null;
            }

            @Override
            public void recordingComplete(Codec videoCodec, int frameWidth, int frameHeight, VideoDar dar, int ticksPerFrame, Codec audioCodec, long durationTicks, boolean endOfRecording, long fileSize, Digest digest) {
                // With no operator assigned, the audit entry is made as the system user and no
                // operator metadata is stored.
                PssUserOrGroup operator = originalDc.getAssignedOperator();
                AuditUser auditUser;
                if (operator == null) {
                    auditUser = AuditUser.SYSTEM_USER;
                } else {
                    auditUser = logic.getAuditEntryUser(operator, null);
                }
                DeviceOperatorMetadata operatorMetadata = operator == null ? null : new DeviceOperatorMetadata(operator);
                LogAuditComponents logAuditComponents = new LogAuditComponents(AuditEntryBuilder.create(new AuditSession(auditUser, null))
                        .withSafeAffectedDevice(liveDc.getDevice()), AuditTemplateType.RECORDED_FILE, fileName);
                // The digest is stored as a locally recorded file digest only when the recorder
                // supplied one; otherwise null is passed.
                List<FileDigest> videoFileDigest = digest != null ? List.of(new FileDigest(FileDigest.WhenCreated.WHEN_RECORDED_LOCAL, digest)) : null;
                VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
                
                // The burn flags set when the record was created are reused, and a missing video
                // or audio codec is stored as 0.
                videoFileUpdater.updateAfterDownload(vf, null, DateUtil.getNow(), vf.getBurnFlags(), false, Date.from(recordingStartTime), Date.from(startTime), true, durationTicks, endOfRecording, 0, 0, 0, 0,
                        recordingId, index, null, operatorMetadata, 0, frameWidth, frameHeight, dar, ticksPerFrame, SimpleTransformMatrix.IDENT,
                        videoCodec == null ? 0 : videoCodec.dbValue(), audioCodec == null ? 0 : audioCodec.dbValue(), logAuditComponents, null, null, null, null, null, null, fileSize, 0L, videoFileDigest, null, null, null, null, null, null, false);

                // fsf is null if openForWriting failed before it obtained the exclusive file.
                if (fsf != null) {
                    fsf.close();
                }
            }

            @Override
            public void recordingAborted() {
                if (fsf != null) {
                    // The file is marked for eventual deletion before it is closed, and the space
                    // reservation is released afterwards.
                    fsf.deleteEventually();
                    fsf.close();
                }
                logic.unreserveDeviceFileSpace(this.vf);
            }
        }

        @Override
        public void stopping() {

        }

        @Override
        public void recordingComplete() {

        }

        private VideoFile saveVideoFileForRecorder(Device device, String localName, String name, PssUserOrGroup operator, Date startTimestamp, UUID recordingId, int index, byte burnFlags) {
            // The per-device lock keeps two callers from both finding no record and creating
            // duplicates for the same name.
            synchronized (logic.threadLocker().getLockForDeviceVideoFiles(device)) {
                try (VideoFileRepository videoFileRepo = entityRepositoryFactory.create(VideoFileRepository.class)) {
                    // An existing record with this name is reused unchanged. Only a new record
                    // gets the timestamps, burn flags and activation method below.
                    VideoFile videoFile = videoFileRepo.find(device, localName, true, false);
                    if (videoFile == null) {
                        // No existing device footage
                        LOG.info("VidForIvr: Creating video: device=%s, name=%s", device.getDisplayId(), localName);
                        videoFile = new VideoFile(device, localName, name, startTimestamp, null, operator, false, recordingId, index, 0, operator);
                        // Both timestamps use the current wall-clock time, not startTimestamp.
                        videoFile.setRecordingStartTimeStamp(new Date());
                        videoFile.setDownloadTimeStamp(new Date());
                        videoFile.setBurnFlags(burnFlags);
                        videoFile.setActivationMethod(ActivationMethod.REMOTE_ACTIVATION);
                        videoFileRepo.save(videoFile);
                    }

                    // initialise and saveChanges run for both new and reused records before the
                    // record is returned.
                    videoFileRepo.initialise(videoFile);
                    videoFileRepo.saveChanges();
                    return videoFile;
                }
            }
        }
    }
}
