package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.VideoFileDigestMetadata;
import com.albenex.pss.manager.metadata.VideoFileMetadata;
import com.albenex.pss.manager.model.assetFiles.AssetInfo;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.Ternary;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A recording (video, audio or still image) stored on the server: the file downloaded or imported
 * from a device, with its timing, format, operator and owner, shares, custom field values, digests
 * and the place in its recording (recording identifier and index).
 */
@Entity
@Table(name = "video_file", indexes = {
        @Index(name = "video_file_urn_idx", columnList = "urn"),
        @Index(name = "video_file_recording_identifier_idx", columnList = "recording_identifier")
})
public class VideoFile extends DeviceFile implements OwnedItem, VideoCustomFieldHolder {
    private static final long serialVersionUID = 1L;

    /** Media timestamps and durations are counted in ticks of a 90 kHz clock. */
    public static final int TICKS_PER_SECOND = 90000;

    /** Keeps the files whose deletion has not been requested. */
    public static final CollectionUtil.Filter<VideoFile> filterDeleted = vf -> vf.isDeletionRequested() ? null : vf;

    /** Keeps the files whose deletion has been requested, which are the ones that can be reinstated. */
    public static final CollectionUtil.Filter<VideoFile> filterDeletable = vf -> vf.isDeletionRequested() ? vf : null;

    public static final Comparator<VideoFile> indexComparator = Comparator.comparingInt(VideoFile::getIndex);

    public static final Comparator<VideoFile> startTimestampComparator =
            Comparator.comparing(VideoFile::getStartTimeStamp, Comparator.nullsLast(Comparator.naturalOrder()));

    /** Orders by recording, then by the position of the file in its recording. */
    public static final Comparator<VideoFile> recordingComparator =
            Comparator.comparing(VideoFile::getRecordingIdentifier, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparingInt(VideoFile::getIndex)
                    .thenComparing(startTimestampComparator);

    private String originalName;
    private String urn;
    private String folder;
    private UUID mediaUuid;
    private int index;
    private Date startTimeStamp;
    private Date endTimeStamp;
    private Date recordingStartTimeStamp;
    private Date editTimeStamp;
    private Date deletionRequestTimeStamp;
    private Date lastOwnerChangeTime;
    private long duration;
    private int prerecordSecs;
    private long prerecordTransition;
    private int input;
    @Access(AccessType.FIELD)
    @Column(name = "pre_recording")
    private Boolean preRecording;
    @Access(AccessType.FIELD)
    @Column(name = "end_of_recording")
    private Boolean endOfRecording;
    @Access(AccessType.FIELD)
    @Column(name = "restricted")
    private Boolean restricted = false;
    private boolean routineRecording;
    private boolean multiFile;
    private boolean contentLocal = true;
    private UUID recordingIdentifier;
    private byte burnFlags;
    private int videoCodec;
    private int audioCodec;
    private int frameWidth;
    private int frameHeight;
    private int dar;
    private int ticksPerFrame;
    private SimpleTransformMatrix transform = SimpleTransformMatrix.IDENT;
    private Boolean hasFrameLoss;
    private Boolean hasAcceptableAudio;
    private String bookmarkConfig;
    private String preparationConfig;
    private String assetInfo;
    private ActivationMethod activationMethod = ActivationMethod.UNKNOWN;
    private SignatureVerificationResultType signatureVerifyResult;
    private PssUserOrGroup operator;
    private PssUserOrGroup owner;
    private AuditUser deletedBy;
    private AuditLocation downloadLocation;
    private Basestation site;
    private Map<PssUserOrGroup, ShareDetails> shares = new HashMap<>();
    private Map<CustomField, Variant> properties = new HashMap<>();
    private List<IncidentVideoClip> clips = new ArrayList<>();
    private List<AssetFile> files = new ArrayList<>();
    private List<FileDigest> digests = new ArrayList<>();
    private List<VideoFileTrustedTimestamp> trustedTimestamps = new ArrayList<>();
    private List<VideoFile> sourceVideoFiles = new ArrayList<>();

    // Worked out by queries for the logged-in user, never stored.
    private int incidentCount;
    private int userRelationship;

    protected VideoFile() {
    }

    public VideoFile(Device device, String name, String originalName, Date startTimeStamp, Date endTimeStamp,
            PssUserOrGroup operator) {
        this(device, name, originalName, startTimeStamp, endTimeStamp, operator, false, null, 0, 0, operator);
    }

    public VideoFile(Device device, String name, String originalName, Date startTimeStamp, Date endTimeStamp,
            PssUserOrGroup operator, boolean preRecording, UUID recordingIdentifier, int index, int prerecordSecs,
            PssUserOrGroup owner) {
        super(device, name);
        this.originalName = originalName;
        this.startTimeStamp = startTimeStamp;
        this.endTimeStamp = endTimeStamp;
        this.operator = operator;
        this.owner = owner;
        this.preRecording = preRecording;
        this.recordingIdentifier = recordingIdentifier;
        this.index = index;
        this.prerecordSecs = prerecordSecs;
        this.mediaUuid = UUID.randomUUID();
        this.urn = (device == null) ? null : generateUrn(device, name);
    }

    /**
     * The URN of a file: the hex MD5 of the device's long id, a slash and the file name.
     */
    public static String generateUrn(Device device, String name) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hash = md5.digest((device.getLongId() + "/" + name).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new Error(e);
        }
    }

    /**
     * A recording identifier built from the ids of the basestation, recorder, session and recording
     * that made it, so that every file of one recording gets the same identifier.
     */
    public static UUID createRecordingUuidFromIds(int basestationIdentifier, int recorderIdentifier,
            int sessionIdentifier, int recordingIdentifier) {
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putInt(basestationIdentifier).putInt(recorderIdentifier).putInt(sessionIdentifier).putInt(recordingIdentifier);
        return UUID.nameUUIDFromBytes(b.array());
    }

    @Column(length = 255)
    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    @Column(length = 255)
    public String getUrn() {
        return urn;
    }

    public void setUrn(String urn) {
        this.urn = urn;
    }

    /**
     * The folder that holds the file when it is not the folder of its current device (set when the
     * file moved to another device); null otherwise.
     */
    @Column(length = 255)
    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * Fixes the folder of the file at the current device's folder, so that it can still be found
     * after the file is given to another device.
     */
    public void crystaliseFolder() {
        if (folder == null) {
            folder = deviceFolder();
        }
    }

    @Override
    @Transient
    public String getPath() {
        return (folder != null ? folder : deviceFolder()) + "/" + getName();
    }

    public UUID getMediaUuid() {
        return mediaUuid;
    }

    public void setMediaUuid(UUID mediaUuid) {
        this.mediaUuid = mediaUuid;
    }

    /**
     * The position of the file within its recording, from 0.
     */
    @Column(name = "video_file_index")
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(Date startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    public void setEndTimeStamp(Date endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }

    /**
     * The end time, or the start time when the end is not known.
     */
    @Transient
    public Date safeGetEndTimeStamp() {
        return endTimeStamp != null ? endTimeStamp : startTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
    }

    public void setRecordingStartTimeStamp(Date recordingStartTimeStamp) {
        this.recordingStartTimeStamp = recordingStartTimeStamp;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getEditTimeStamp() {
        return editTimeStamp;
    }

    public void setEditTimeStamp(Date editTimeStamp) {
        this.editTimeStamp = editTimeStamp;
    }

    /**
     * When a user asked for the file to be deleted; null while it is live.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionRequestTimeStamp() {
        return deletionRequestTimeStamp;
    }

    public void setDeletionRequestTimeStamp(Date deletionRequestTimeStamp) {
        this.deletionRequestTimeStamp = deletionRequestTimeStamp;
    }

    @Transient
    public boolean isDeletionRequested() {
        return deletionRequestTimeStamp != null;
    }

    /**
     * Undoes a deletion request.
     */
    public void reinstate() {
        deletionRequestTimeStamp = null;
        deletedBy = null;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastOwnerChangeTime() {
        return lastOwnerChangeTime;
    }

    public void setLastOwnerChangeTime(Date lastOwnerChangeTime) {
        this.lastOwnerChangeTime = lastOwnerChangeTime;
    }

    /**
     * The duration in 90 kHz ticks.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Transient
    public double getDurationInSeconds() {
        return (double) duration / TICKS_PER_SECOND;
    }

    public int getPrerecordSecs() {
        return prerecordSecs;
    }

    public void setPrerecordSecs(int prerecordSecs) {
        this.prerecordSecs = prerecordSecs;
    }

    /**
     * The offset in seconds at which playback starts by default: after the pre-record part.
     */
    @Transient
    public double getDefaultPlaybackOffset() {
        return Math.max(0, Math.min(prerecordSecs, getDurationInSeconds()));
    }

    /**
     * The device input (camera) the file was recorded from.
     */
    @Column(name = "\"input\"")
    public int getInput() {
        return input;
    }

    public void setInput(int input) {
        this.input = input;
    }

    /**
     * The point, in 90 kHz ticks from the start, where the pre-record part ends.
     */
    public long getPrerecordTransition() {
        return prerecordTransition;
    }

    public void setPrerecordTransition(long prerecordTransition) {
        this.prerecordTransition = prerecordTransition;
    }

    /**
     * Takes the details learnt when the download finished. A null index, prerecord time or owner
     * leaves the stored one; an unknown (OTHER) frame loss or audio check leaves it unknown.
     */
    public void update(PssUserOrGroup operator, AuditLocation downloadLocation, Boolean endOfRecording, byte burnFlags,
            boolean preRecording, UUID recordingIdentifier, Integer index, Date downloadTimeStamp, int input,
            int frameWidth, int frameHeight, VideoDar dar, int ticksPerFrame, SimpleTransformMatrix transform,
            int videoCodec, int audioCodec, Ternary hasFrameLoss, Ternary hasAcceptableAudio, PssUserOrGroup owner,
            String bookmarkConfig, Integer prerecordSecs, long prerecordTransition, boolean routineRecording) {
        if (operator != null) {
            this.operator = operator;
        }
        this.downloadLocation = downloadLocation;
        this.endOfRecording = endOfRecording;
        this.burnFlags = burnFlags;
        this.preRecording = preRecording;
        if (recordingIdentifier != null) {
            this.recordingIdentifier = recordingIdentifier;
        }
        if (index != null) {
            this.index = index;
        }
        setDownloadTimeStamp(downloadTimeStamp);
        this.input = input;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.dar = (dar == null) ? 0 : dar.toPacked();
        this.ticksPerFrame = ticksPerFrame;
        this.transform = (transform == null) ? SimpleTransformMatrix.IDENT : transform;
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
        this.hasFrameLoss = toBoolean(hasFrameLoss);
        this.hasAcceptableAudio = toBoolean(hasAcceptableAudio);
        if (owner != null) {
            this.owner = owner;
        }
        this.bookmarkConfig = bookmarkConfig;
        if (prerecordSecs != null) {
            this.prerecordSecs = prerecordSecs;
        }
        this.prerecordTransition = prerecordTransition;
        this.routineRecording = routineRecording;
    }

    private static Boolean toBoolean(Ternary t) {
        return (t == null || t == Ternary.OTHER) ? null : (t == Ternary.TRUE);
    }

    public void setPreRecording(Boolean preRecording) {
        this.preRecording = preRecording;
    }

    @Transient
    public boolean isPreRecording() {
        return Boolean.TRUE.equals(preRecording);
    }

    public void setEndOfRecording(Boolean endOfRecording) {
        this.endOfRecording = endOfRecording;
    }

    /**
     * Whether this is the last file of its recording; null when not known.
     */
    @Transient
    public Boolean isEndOfRecording() {
        return endOfRecording;
    }

    public void setRestricted(Boolean restricted) {
        this.restricted = restricted;
    }

    @Transient
    public boolean isRestricted() {
        return Boolean.TRUE.equals(restricted);
    }

    public boolean isRoutineRecording() {
        return routineRecording;
    }

    public void setRoutineRecording(boolean routineRecording) {
        this.routineRecording = routineRecording;
    }

    /**
     * True when the recording is stored as a directory of asset files rather than one file.
     */
    public boolean isMultiFile() {
        return multiFile;
    }

    public void setMultiFile(boolean multiFile) {
        this.multiFile = multiFile;
    }

    @Override
    @Transient
    public boolean isStoredAsDirectory() {
        return multiFile;
    }

    @Override
    @Transient
    public boolean hasDirectoryEntries() {
        return multiFile;
    }

    @Override
    @Transient
    public List<FileSpaceObjectSubFile> getDirectoryEntries() {
        return multiFile ? new ArrayList<>(files) : null;
    }

    /**
     * True when the content is held on this server, false when it is only held at another site.
     */
    public boolean isContentLocal() {
        return contentLocal;
    }

    public void setContentLocal(boolean contentLocal) {
        this.contentLocal = contentLocal;
    }

    public UUID getRecordingIdentifier() {
        return recordingIdentifier;
    }

    public void setRecordingIdentifier(UUID recordingIdentifier) {
        this.recordingIdentifier = recordingIdentifier;
    }

    public boolean hasRecordingIdentifier() {
        return recordingIdentifier != null;
    }

    /**
     * True when this file directly continues the given one in the same recording.
     */
    public boolean follows(VideoFile previous) {
        return previous != null && recordingIdentifier != null
                && recordingIdentifier.equals(previous.recordingIdentifier)
                && index == previous.index + 1;
    }

    public byte getBurnFlags() {
        return burnFlags;
    }

    public void setBurnFlags(byte burnFlags) {
        this.burnFlags = burnFlags;
    }

    /**
     * The video codec as its Codec database value; 0 when there is no video.
     */
    public int getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(int videoCodec) {
        this.videoCodec = videoCodec;
    }

    /**
     * The audio codec as its Codec database value; 0 when there is no audio.
     */
    public int getAudioCodec() {
        return audioCodec;
    }

    public void setAudioCodec(int audioCodec) {
        this.audioCodec = audioCodec;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    /**
     * The display aspect ratio packed as by VideoDar.toPacked; 0 for square pixels.
     */
    public int getDar() {
        return dar;
    }

    public void setDar(int dar) {
        this.dar = dar;
    }

    public int getTicksPerFrame() {
        return ticksPerFrame;
    }

    public void setTicksPerFrame(int ticksPerFrame) {
        this.ticksPerFrame = ticksPerFrame;
    }

    @Transient
    public float getFps() {
        return ticksPerFrame > 0 ? (float) TICKS_PER_SECOND / ticksPerFrame : 0f;
    }

    public SimpleTransformMatrix getTransform() {
        return transform;
    }

    public void setTransform(SimpleTransformMatrix transform) {
        this.transform = transform;
    }

    /**
     * The size the picture is shown at: the frame size corrected for the aspect ratio and rotated
     * by the transform.
     */
    @Transient
    public Dimension getDisplaySize() {
        Dimension size = VideoDar.fromPacked(dar).getDisplaySize(frameWidth, frameHeight);
        return (transform == null) ? size : transform.apply(size);
    }

    /**
     * Whether frames were lost while recording: TRUE or FALSE once the file was checked, null if
     * it never was. Stored as a nullable boolean column.
     */
    @Transient
    public Ternary getHasFrameLoss() {
        return hasFrameLoss == null ? null : Ternary.fromBoolean(hasFrameLoss);
    }

    public void setHasFrameLoss(Ternary hasFrameLoss) {
        this.hasFrameLoss = toBoolean(hasFrameLoss);
    }

    @Column(name = "has_frame_loss")
    protected Boolean getHasFrameLossValue() {
        return hasFrameLoss;
    }

    protected void setHasFrameLossValue(Boolean hasFrameLoss) {
        this.hasFrameLoss = hasFrameLoss;
    }

    /**
     * Whether the audio was found acceptable: TRUE or FALSE once the file was checked, null if it
     * never was. Stored as a nullable boolean column.
     */
    @Transient
    public Ternary getHasAcceptableAudio() {
        return hasAcceptableAudio == null ? null : Ternary.fromBoolean(hasAcceptableAudio);
    }

    public void setHasAcceptableAudio(Ternary hasAcceptableAudio) {
        this.hasAcceptableAudio = toBoolean(hasAcceptableAudio);
    }

    @Column(name = "has_acceptable_audio")
    protected Boolean getHasAcceptableAudioValue() {
        return hasAcceptableAudio;
    }

    protected void setHasAcceptableAudioValue(Boolean hasAcceptableAudio) {
        this.hasAcceptableAudio = hasAcceptableAudio;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getBookmarkConfig() {
        return bookmarkConfig;
    }

    public void setBookmarkConfig(String bookmarkConfig) {
        this.bookmarkConfig = bookmarkConfig;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPreparationConfig() {
        return preparationConfig;
    }

    public void setPreparationConfig(String preparationConfig) {
        this.preparationConfig = preparationConfig;
    }

    /**
     * True when the file is the output of an automatic redaction.
     */
    @Transient
    public boolean isAiRedacted() {
        return StringUtil.isNotEmpty(preparationConfig);
    }

    @JdbcTypeCode(Types.CLOB)
    public String getAssetInfo() {
        return assetInfo;
    }

    public void setAssetInfo(String assetInfo) {
        this.assetInfo = assetInfo;
    }

    @Transient
    public AssetInfo getParsedAssetInfo() {
        return AssetInfo.parse(assetInfo);
    }

    public ActivationMethod getActivationMethod() {
        return activationMethod;
    }

    public void setActivationMethod(ActivationMethod activationMethod) {
        this.activationMethod = activationMethod;
    }

    public SignatureVerificationResultType getSignatureVerifyResult() {
        return signatureVerifyResult;
    }

    public void setSignatureVerifyResult(SignatureVerificationResultType signatureVerifyResult) {
        this.signatureVerifyResult = signatureVerifyResult;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "operator_id")
    public PssUserOrGroup getOperator() {
        return operator;
    }

    public void setOperator(PssUserOrGroup operator) {
        this.operator = operator;
    }

    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owner_id")
    public PssUserOrGroup getOwner() {
        return owner;
    }

    public void setOwner(PssUserOrGroup owner) {
        this.owner = owner;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deleted_by_id")
    public AuditUser getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(AuditUser deletedBy) {
        this.deletedBy = deletedBy;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "download_location_id")
    public AuditLocation getDownloadLocation() {
        return downloadLocation;
    }

    public void setDownloadLocation(AuditLocation downloadLocation) {
        this.downloadLocation = downloadLocation;
    }

    /**
     * The site the file came from when it was replicated from another site; null for files of this
     * server.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "site_id")
    public Basestation getSite() {
        return site;
    }

    public void setSite(Basestation site) {
        this.site = site;
    }

    @Transient
    public boolean isLocal() {
        return site == null || site.isLocal();
    }

    /**
     * True when the file can be used: its content is complete and it has not been deleted.
     */
    @Transient
    public boolean isAvailable() {
        return isContentOkay() && getDeletionTimeStamp() == null;
    }

    /**
     * Only files of this server are replicated to others.
     */
    @Transient
    public boolean isReplicatable() {
        return isLocal();
    }

    @Override
    @ElementCollection
    @CollectionTable(name = "video_file_share", joinColumns = @JoinColumn(name = "video_file_id"))
    @MapKeyJoinColumn(name = "user_id")
    public Map<PssUserOrGroup, ShareDetails> getShares() {
        return shares;
    }

    public void setShares(Map<PssUserOrGroup, ShareDetails> shares) {
        this.shares = shares;
    }

    @Override
    @ElementCollection
    @CollectionTable(name = "video_file_property", joinColumns = @JoinColumn(name = "video_file_id"))
    @MapKeyJoinColumn(name = "custom_field_id")
    public Map<CustomField, Variant> getProperties() {
        return properties;
    }

    public void setProperties(Map<CustomField, Variant> properties) {
        this.properties = properties;
    }

    @OneToMany(mappedBy = "videoFile", fetch = FetchType.LAZY)
    public List<IncidentVideoClip> getClips() {
        return clips;
    }

    protected void setClips(List<IncidentVideoClip> clips) {
        this.clips = clips;
    }

    @OneToMany(mappedBy = "videoFile", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    public List<AssetFile> getFiles() {
        return files;
    }

    protected void setFiles(List<AssetFile> files) {
        this.files = files;
    }

    /**
     * The digests kept for the file, in the order they were added.
     */
    @ElementCollection
    @CollectionTable(name = "video_file_digest", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<FileDigest> getDigests() {
        return digests;
    }

    protected void setDigests(List<FileDigest> digests) {
        this.digests = digests;
    }

    public void addDigest(FileDigest digest) {
        digests.add(digest);
    }

    /**
     * The first digest of the type taken at the given point; null if there is none.
     */
    public FileDigest findVideoFileDigest(Digest.DigestType type, FileDigest.WhenCreated whenCreated) {
        return digests.stream().filter(d -> type == d.getDigestType() && whenCreated == d.getWhenCreated())
                .findFirst().orElse(null);
    }

    public Digest findDigest(Digest.DigestType type, FileDigest.WhenCreated whenCreated) {
        FileDigest d = findVideoFileDigest(type, whenCreated);
        return d == null ? null : d.getDigest();
    }

    @ElementCollection
    @CollectionTable(name = "video_file_trusted_timestamp", joinColumns = @JoinColumn(name = "video_file_id", nullable = false))
    @OrderColumn(name = "idx", nullable = false)
    public List<VideoFileTrustedTimestamp> getTrustedTimestamps() {
        return trustedTimestamps;
    }

    protected void setTrustedTimestamps(List<VideoFileTrustedTimestamp> trustedTimestamps) {
        this.trustedTimestamps = trustedTimestamps;
    }

    public void addTrustedTimestamps(VideoFileTrustedTimestamp trustedTimestamp) {
        trustedTimestamps.add(trustedTimestamp);
    }

    /**
     * The files this one was made from (for example the originals of a redacted copy).
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "video_file_source",
            joinColumns = @JoinColumn(name = "video_file_id"),
            inverseJoinColumns = @JoinColumn(name = "source_video_file_id"))
    public List<VideoFile> getSourceVideoFiles() {
        return sourceVideoFiles;
    }

    public void setSourceVideoFiles(List<VideoFile> sourceVideoFiles) {
        this.sourceVideoFiles = sourceVideoFiles;
    }

    /**
     * The number of incidents the file is in, as counted by the query that loaded it.
     */
    @Transient
    public int getIncidentCount() {
        return incidentCount;
    }

    public void setIncidentCount(int incidentCount) {
        this.incidentCount = incidentCount;
    }

    public void setIncidentCount(Integer incidentCount) {
        this.incidentCount = (incidentCount == null) ? 0 : incidentCount;
    }

    @Override
    @Transient
    public int getUserRelationship() {
        return userRelationship;
    }

    public void setUserRelationship(int userRelationship) {
        this.userRelationship = userRelationship;
    }

    @Transient
    public PssFileType getFileType() {
        return PssFileType.fromFileName(getName(), multiFile);
    }

    @Transient
    public boolean isStill() {
        return getFileType().isStill();
    }

    @Transient
    public boolean isTimeless() {
        return getFileType().isTimeless();
    }

    @Transient
    public boolean hasVideo() {
        return videoCodec != 0 && frameWidth > 0 && frameHeight > 0;
    }

    /**
     * The kind of media, classified as the MEDIA_TYPE search function does: JPEG names are images,
     * then files with video are videos and files with audio are audio; null for anything else.
     */
    @Transient
    public VideoFileMediaType getMediaType() {
        String lower = getName() == null ? "" : getName().toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return VideoFileMediaType.IMAGE;
        } else if (hasVideo()) {
            return VideoFileMediaType.VIDEO;
        } else if (audioCodec != 0) {
            return VideoFileMediaType.AUDIO;
        }
        return null;
    }

    /**
     * True when the file is of a kind that can be shown to the user.
     */
    public boolean canViewFile() {
        PssFileType type = getFileType();
        return type.isMedia() || type.isPdf();
    }

    @Override
    @Transient
    public FileSpaceObjectType getFileSpaceObjectType() {
        return FileSpaceObjectType.VIDEO_FILE;
    }

    /**
     * A file known only from the metadata another site sent: its content is not here until it is
     * fetched. The site and who deleted it are set by the importer.
     */
    public static VideoFile create(VideoFileMetadata metadata, Device device, AuditLocation downloadLocation,
            PssUserOrGroup operator, PssUserOrGroup owner) {
        VideoFile vf = new VideoFile(device, metadata.getFilename(), metadata.getFilename(), metadata.getStartTimeStamp(),
                metadata.getEndTimeStamp(), operator, metadata.isPreRecording(), metadata.getRecordingUuid(),
                metadata.getIndex(), 0, owner);
        if (metadata.getUrn() != null) {
            vf.urn = metadata.getUrn();
        }
        vf.updateFromMetadata(metadata, downloadLocation);
        return vf;
    }

    /**
     * Takes the details of the file from the metadata another site sent, in place of the local
     * ones. The operator, owner, site, device, custom fields, digests and trusted timestamps are
     * updated apart.
     */
    public void updateFromMetadata(VideoFileMetadata metadata, AuditLocation downloadLocation) {
        this.index = metadata.getIndex();
        this.startTimeStamp = metadata.getStartTimeStamp();
        this.endTimeStamp = metadata.getEndTimeStamp();
        this.recordingStartTimeStamp = metadata.getRecordingStartTimeStamp();
        if (metadata.getRecordingUuid() != null) {
            this.recordingIdentifier = metadata.getRecordingUuid();
        }
        this.endOfRecording = metadata.isEndOfRecording();
        this.preRecording = metadata.isPreRecording();
        this.duration = metadata.getDuration();
        this.videoCodec = metadata.getVideoCodec();
        this.audioCodec = metadata.getAudioCodec();
        this.frameWidth = metadata.getFrameWidth();
        this.frameHeight = metadata.getFrameHeight();
        setSize(metadata.getSize());
        if (metadata.getTransform() != null) {
            this.transform = metadata.getTransform();
        }
        setContentOkay(metadata.isContentOkay());
        this.contentLocal = false;
        setDownloadTimeStamp(metadata.getDownloadTimeStamp());
        this.downloadLocation = downloadLocation;
        setDeletionTimeStamp(metadata.getDeletionTimeStamp());
        this.deletionRequestTimeStamp = metadata.getDeletionRequestTimeStamp();
    }

    /**
     * Replaces the custom field values with the given ones. Returns true if they differed.
     */
    public boolean updateProperties(Map<CustomField, Variant> newProperties) {
        if (newProperties == null || newProperties.equals(properties)) {
            return false;
        }
        properties.clear();
        properties.putAll(newProperties);
        return true;
    }

    /**
     * Replaces the digests with those of the metadata. Returns true if they differed; no list
     * leaves the digests alone.
     */
    public boolean updateDigests(List<VideoFileDigestMetadata> digestMetadata) {
        if (digestMetadata == null) {
            return false;
        }
        List<FileDigest> newDigests = new ArrayList<>();
        for (VideoFileDigestMetadata d : digestMetadata) {
            newDigests.add(new FileDigest(d.getWhenCreated(), d.getType(), d.getDigest()));
        }
        if (newDigests.equals(digests)) {
            return false;
        }
        digests.clear();
        digests.addAll(newDigests);
        return true;
    }

    /**
     * Replaces the trusted timestamps with the given ones. Returns true if they differed; no list
     * leaves them alone.
     */
    public boolean updateTrustedTimestamp(List<VideoFileTrustedTimestamp> newTrustedTimestamps) {
        if (newTrustedTimestamps == null) {
            return false;
        }
        boolean same = newTrustedTimestamps.size() == trustedTimestamps.size();
        for (int i = 0; same && i < newTrustedTimestamps.size(); i++) {
            VideoFileTrustedTimestamp a = newTrustedTimestamps.get(i);
            VideoFileTrustedTimestamp b = trustedTimestamps.get(i);
            same = a.getWhenCreated() == b.getWhenCreated()
                    && Arrays.equals(a.getTrustedTimestampRequest(), b.getTrustedTimestampRequest())
                    && Arrays.equals(a.getTrustedTimestampResponse(), b.getTrustedTimestampResponse());
        }
        if (same) {
            return false;
        }
        trustedTimestamps.clear();
        trustedTimestamps.addAll(newTrustedTimestamps);
        return true;
    }

    /**
     * Sets the timing of the file. The recording start is changed only when given, and the duration
     * only when given; when setDuration is false the end time is left alone if the new one is null.
     * Returns true if anything changed.
     */
    public boolean updateTimes(Date recordingStartTimeStamp, Date startTimeStamp, Date endTimeStamp,
            boolean setDuration, Long durationTicks) {
        boolean changed = false;
        if (recordingStartTimeStamp != null && !Objects.equals(recordingStartTimeStamp, this.recordingStartTimeStamp)) {
            this.recordingStartTimeStamp = recordingStartTimeStamp;
            changed = true;
        }
        if (startTimeStamp != null && !Objects.equals(startTimeStamp, this.startTimeStamp)) {
            this.startTimeStamp = startTimeStamp;
            changed = true;
        }
        if ((endTimeStamp != null || setDuration) && !Objects.equals(endTimeStamp, this.endTimeStamp)) {
            this.endTimeStamp = endTimeStamp;
            changed = true;
        }
        if (setDuration && durationTicks != null && durationTicks != duration) {
            this.duration = durationTicks;
            changed = true;
        }
        return changed;
    }

    /**
     * Custom field expressions see a file as deleted once its deletion has been requested.
     */
    @Override
    @Transient
    public Date getCfDeletionTimeStamp() {
        return deletionRequestTimeStamp;
    }

    /**
     * The values of the built-in media fields, worked out from the file.
     */
    @Override
    @Transient
    public Variant getDerivedValue(CustomField f) {
        switch (f.getFieldType()) {
            case MEDIA_START_TIME:
                return Variant.timestamp(startTimeStamp);
            case MEDIA_DURATION:
                return Variant.text(String.valueOf(Math.round(getDurationInSeconds())));
            case MEDIA_OPERATOR:
                return Variant.text(operator == null ? null : operator.getUsername());
            case MEDIA_ORIGIN:
                return Variant.text(getDevice() == null ? null : getDevice().getDisplayId());
            case MEDIA_RECORDING_ID:
                return Variant.text(recordingIdentifier == null ? null : recordingIdentifier.toString());
            case MEDIA_VIDEO_ID:
                return Variant.text(getId() == null ? null : String.valueOf(getId()));
            case CREATION_TIME:
                return Variant.timestamp(getDownloadTimeStamp());
            case UPDATE_TIME:
                return Variant.timestamp(editTimeStamp);
            case OWNER:
                return Variant.text(owner == null ? null : owner.getUsername());
            default:
                throw new UnsupportedOperationException("Cannot derive value for field type " + f.getFieldType());
        }
    }

    public VideoFileTrustedTimestamp findTrustedTimestamp(VideoFileTrustedTimestamp.WhenCreated whenCreated) {
        return trustedTimestamps.stream().filter(t -> t.getWhenCreated() == whenCreated).findFirst().orElse(null);
    }
}
