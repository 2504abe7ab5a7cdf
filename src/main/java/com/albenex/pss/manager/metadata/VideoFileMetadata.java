/*
 * Copies one VideoFile into a flat snapshot in a single constructor pass. Device, site, operator
 * and owner go through the shared MetadataBuilder, and the download location and deleting user are
 * wrapped in their own metadata types. Digests, trusted timestamps, custom field values and source
 * videos are copied into new lists. After that only the attached footage can change, through its
 * setter. The protected no-argument constructor leaves every field unset except the digest and
 * custom field lists, which start empty.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One video file as replicated from a site to its centre (in the metadata stream and in footage
 * exports): its identity (URN, device, file name, recording), where and when it was recorded and
 * downloaded, who recorded and owns it, its state (content complete, deletion), its digests,
 * trusted timestamps and custom field values, the URNs of the videos it was made from and, in a
 * footage export, which uploaded files hold its content. The centre creates or updates its copy
 * from it (VideoFileMetadataManager.importMetadata).
 */
public class VideoFileMetadata {

    /**
     * The file's identity; sourceVideoUrns refers to other files by this same kind of value.
     */
    private String urn;
    private String filename;
    private DeviceMetadata device;
    private BasestationMetadata site;
    private DeviceOperatorMetadata operator;
    private DeviceOperatorMetadata owner;
    private int index;
    private Date startTimeStamp;
    private Date endTimeStamp;
    private Date recordingStartTimeStamp;
    private UUID recordingUuid;
    /**
     * Boxed, unlike preRecording, so it can be null; isEndOfRecording hands it out boxed, and
     * callers must check it before unboxing.
     */
    private Boolean endOfRecording;
    private boolean preRecording;
    private long duration;
    /**
     * Boxed, so it can be null, unlike the primitive duration above it.
     */
    private Long size;
    private VideoFileMediaType mediaType;
    /** The codecs and frame size its media type follows from (VideoFile.getMediaType), kept by the centre's copy. */
    private int videoCodec;
    private int audioCodec;
    private int frameWidth;
    private int frameHeight;
    private SimpleTransformMatrix transform;
    private boolean contentOkay;
    private Date downloadTimeStamp;
    private AuditLocationMetadata downloadLocation;
    private Date deletionTimeStamp;
    private Date deletionRequestTimeStamp;
    private AuditUserMetadata deletedBy;
    /**
     * Starts empty so the constructor can add to it; when the file has no digests it stays empty
     * rather than null.
     */
    private List<VideoFileDigestMetadata> digests = new ArrayList<>();
    /**
     * Unlike the digests, this stays null when the file has no list, so null and empty reach the
     * receiver as different values.
     */
    private List<VideoFileTrustedTimestamp> trustedTimestamps;
    /**
     * Custom field values travel as a list of field/value pairs; getCustomFieldsMap turns them
     * back into a map.
     */
    private List<IncidentMetadata.CustomFieldValueMetadata> customFields = new ArrayList<>();
    /**
     * Null unless the file has a list of source videos.
     */
    private List<String> sourceVideoUrns;
    /**
     * Not set by the constructor; it stays null unless setAttachedFootageMetadata is called.
     */
    private AttachedFilesMetadata attachedFootageMetadata;

    protected VideoFileMetadata() {
    }

    /**
     * Reads each property from the file once; the metadataBuilder supplies the metadata forms of
     * the linked device, base station and operators.
     */
    public VideoFileMetadata(VideoFile videoFile, MetadataBuilder metadataBuilder) {
        this.urn = videoFile.getUrn();
        this.filename = videoFile.getName();
        this.device = metadataBuilder.getDeviceMetadata(videoFile.getDevice());
        // a video stored here (no site) is at this server's base station for the receiver
        this.site = metadataBuilder.getBasestationMetadata(videoFile.isLocal() ? Basestation.LOCAL : videoFile.getSite());
        this.operator = metadataBuilder.getDeviceOperatorMetadata(videoFile.getOperator());
        this.owner = metadataBuilder.getDeviceOperatorMetadata(videoFile.getOwner());
        this.index = videoFile.getIndex();
        this.startTimeStamp = videoFile.getStartTimeStamp();
        this.endTimeStamp = videoFile.getEndTimeStamp();
        this.recordingStartTimeStamp = videoFile.getRecordingStartTimeStamp();
        this.recordingUuid = videoFile.getRecordingIdentifier();
        this.endOfRecording = videoFile.isEndOfRecording();
        this.preRecording = videoFile.isPreRecording();
        this.duration = videoFile.getDuration();
        this.size = videoFile.getSize();
        this.mediaType = videoFile.getMediaType();
        this.videoCodec = videoFile.getVideoCodec();
        this.audioCodec = videoFile.getAudioCodec();
        this.frameWidth = videoFile.getFrameWidth();
        this.frameHeight = videoFile.getFrameHeight();
        this.transform = videoFile.getTransform();
        this.contentOkay = videoFile.isContentOkay();
        this.downloadTimeStamp = videoFile.getDownloadTimeStamp();
        // A null location stays null; otherwise it is wrapped. The deleting user below follows the
        // same rule.
        this.downloadLocation = videoFile.getDownloadLocation() == null ? null : new AuditLocationMetadata(videoFile.getDownloadLocation());
        this.deletionTimeStamp = videoFile.getDeletionTimeStamp();
        this.deletionRequestTimeStamp = videoFile.getDeletionRequestTimeStamp();
        this.deletedBy = videoFile.getDeletedBy() == null ? null : new AuditUserMetadata(videoFile.getDeletedBy());
        if (videoFile.getDigests() != null) {
            // Digests keep the order in which the file's collection iterates.
            for (FileDigest digest : videoFile.getDigests()) {
                digests.add(new VideoFileDigestMetadata(digest));
            }
        }
        // A new list is built, so later changes to the file's list do not show here; the timestamp
        // objects in it are the same ones.
        this.trustedTimestamps = videoFile.getTrustedTimestamps() == null ? null : new ArrayList<>(videoFile.getTrustedTimestamps());
        if (videoFile.getProperties() != null) {
            // Each entry becomes a pair whose key is rebuilt as CustomFieldMetadata, and the list
            // follows the map's iteration order.
            for (Map.Entry<CustomField, Variant> e : videoFile.getProperties().entrySet()) {
                customFields.add(new IncidentMetadata.CustomFieldValueMetadata(new CustomFieldMetadata(e.getKey()), e.getValue()));
            }
        }
        if (videoFile.getSourceVideoFiles() != null) {
            // Stream.toList gives an unmodifiable list in the source list's order, with each
            // source file reduced to its URN.
            this.sourceVideoUrns = videoFile.getSourceVideoFiles().stream().map(VideoFile::getUrn).toList();
        }
    }

    public String getUrn() {
        return urn;
    }

    public String getFilename() {
        return filename;
    }

    public DeviceMetadata getDevice() {
        return device;
    }

    public BasestationMetadata getSite() {
        return site;
    }

    public DeviceOperatorMetadata getOperator() {
        return operator;
    }

    public DeviceOperatorMetadata getOwner() {
        return owner;
    }

    public int getIndex() {
        return index;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    public Date getEndTimeStamp() {
        return endTimeStamp;
    }

    public Date getRecordingStartTimeStamp() {
        return recordingStartTimeStamp;
    }

    public UUID getRecordingUuid() {
        return recordingUuid;
    }

    public Boolean isEndOfRecording() {
        return endOfRecording;
    }

    public boolean isPreRecording() {
        return preRecording;
    }

    public long getDuration() {
        return duration;
    }

    public Long getSize() {
        return size;
    }

    public VideoFileMediaType getMediaType() {
        return mediaType;
    }

    public int getVideoCodec() {
        return videoCodec;
    }

    public int getAudioCodec() {
        return audioCodec;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public SimpleTransformMatrix getTransform() {
        return transform;
    }

    public boolean isContentOkay() {
        return contentOkay;
    }

    public Date getDownloadTimeStamp() {
        return downloadTimeStamp;
    }

    public AuditLocationMetadata getDownloadLocation() {
        return downloadLocation;
    }

    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public Date getDeletionRequestTimeStamp() {
        return deletionRequestTimeStamp;
    }

    public AuditUserMetadata getDeletedBy() {
        return deletedBy;
    }

    public List<VideoFileDigestMetadata> getDigests() {
        // Returns the live list, so adding to it changes this object.
        return digests;
    }

    public List<VideoFileTrustedTimestamp> getTrustedTimestamps() {
        return trustedTimestamps;
    }

    /** The custom field values in the order sent; entries without a field are left out. */
    public Map<CustomFieldMetadata, Variant> getCustomFieldsMap() {
        // LinkedHashMap keeps the sent order. If two entries have equal fields, say A=1 then A=2,
        // the map holds A=2 at A's first position.
        Map<CustomFieldMetadata, Variant> map = new LinkedHashMap<>();
        // A null list gives an empty map.
        if (customFields != null) {
            for (IncidentMetadata.CustomFieldValueMetadata v : customFields) {
                if (v.getField() != null) {
                    map.put(v.getField(), v.getValue());
                }
            }
        }
        // A new map on each call; adding to or removing from it leaves this object unchanged.
        return map;
    }

    /** Null when the file was not made from other videos. */
    public List<String> getSourceVideoUrns() {
        return sourceVideoUrns;
    }

    public AttachedFilesMetadata getAttachedFootageMetadata() {
        return attachedFootageMetadata;
    }

    public void setAttachedFootageMetadata(AttachedFilesMetadata attachedFootageMetadata) {
        this.attachedFootageMetadata = attachedFootageMetadata;
    }
}
