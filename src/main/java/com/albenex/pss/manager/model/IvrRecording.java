/*
 * A persisted IVR recording: its time span, lifecycle state, priority, incident name, media-mark
 * settings and the video files it consists of. Each video file is paired with an optional upload
 * job. The entity also acts as a custom-field holder whose values live in a separate property
 * table. Owner, restriction and deletion time are fixed answers, and derived values are not
 * supported.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class IvrRecording extends HibernateEntity implements CustomFieldHolder {
    /**
     * Extra index on the video-file column of the recording-to-video join table, paired with its
     * drop statement.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX1 =
            new DialectAwareSimpleAuxiliaryDatabaseObject("create index ivr_recording_video_file_video_file_id on ivr_recording_video_file (video_file_id)", "drop index ivr_recording_video_file_video_file_id on ivr_recording_video_file");
    /**
     * Second index, on the recording-id column of the same join table.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX2 =
            new DialectAwareSimpleAuxiliaryDatabaseObject("create index ivr_recording_video_file_ivr_recording_id on ivr_recording_video_file (ivr_recording_id)", "drop index ivr_recording_video_file_ivr_recording_id on ivr_recording_video_file");
    
    /**
     * Lifecycle states of a recording. The order of the constants matters only if something
     * compares or persists them by ordinal.
     */
    public static enum IvrRecordingState {RECORDING, STOPPING, COMPLETE, UPLOAD_QUEUED, UPLOADING, UPLOADED, UPLOAD_FAILED, DELETED, GARBAGED}; 
    
    private Instant startTimeStamp;
    private Instant endTimeStamp;
    private IvrRecordingState state;
    /**
     * Starts as an empty list, so getVideos on a new instance never returns null.
     */
    private List<VideoWithUploadJob> videosWithUploadJob = new ArrayList<>();
    private boolean highPriority;
    private String incidentName;
    /**
     * Starts as an empty map, for the same reason as the video list.
     */
    private Map<CustomField, Variant> properties = new HashMap<>();
    private Instant uploadCompletionTimeStamp;
    private String mediaMarkConfig;
    
    @NotNull
    public Instant getStartTimeStamp() {
        return this.startTimeStamp;
    }
    public void setStartTimeStamp(Instant startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }
    
    public Instant getEndTimeStamp() {
        return this.endTimeStamp;
    }
    public void setEndTimeStamp(Instant endTimeStamp) {
        this.endTimeStamp = endTimeStamp;
    }
    
    @NotNull
    public IvrRecordingState getState() {
        return this.state;
    }
    public void setState(IvrRecordingState state) {
        this.state = state;
    }
    
    public void setHighPriority(boolean isHighPriority) {
        this.highPriority = isHighPriority;
    }
    /**
     * Because the getter is named getHighPriority, the mapped property is named highPriority.
     */
    public boolean getHighPriority() {
        return this.highPriority;
    }
    
    /**
     * Each element becomes one row of ivr_recording_video_file, keyed by ivr_recording_id, which
     * is the table the two indexes above cover.
     */
    @ElementCollection
    @JoinTable(name="ivr_recording_video_file", joinColumns = { @JoinColumn(name = "ivr_recording_id", nullable = false) })
    public List<VideoWithUploadJob> getVideos() {
        return this.videosWithUploadJob;
    }
    public void setVideos(List<VideoWithUploadJob> videosWithUploadJob) {
        this.videosWithUploadJob = videosWithUploadJob;
    }
    /**
     * Derived and not persisted. Collecting into a Set drops duplicate video files by equality, so
     * the result can be smaller than getVideos().
     */
    @Transient
    public Set<VideoFile> getVideoFiles(){
    	return this.getVideos().stream().map(VideoWithUploadJob::getVideoFile).collect(Collectors.toSet());
    }
    
    @JdbcTypeCode(Types.CLOB)
    public String getIncidentName() {
        return this.incidentName;
    }
    public void setIncidentName(String incidentName) {
        this.incidentName = incidentName;
    }
    
    public Instant getUploadCompletionTimeStamp() {
        return this.uploadCompletionTimeStamp;
    }
    public void setUploadCompletionTimeStamp(Instant uploadCompletionTimeStamp) {
        this.uploadCompletionTimeStamp = uploadCompletionTimeStamp;
    }

    // Custom field holder stuff
    @ElementCollection(fetch=FetchType.LAZY)
    @JoinTable(name = "ivr_recording_property", joinColumns = { @JoinColumn(name = "ivr_recording_id", nullable = false) })
    @MapKeyJoinColumn(name = "custom_field_id")
    @Override
    public Map<CustomField, Variant> getProperties() {
        return this.properties;
    }
    public void setProperties(Map<CustomField, Variant> properties) {
        this.properties = properties;
    }

    @Transient
    @Override
    public PssUserOrGroup getOwner() {
        return null;
    }

    @Transient
    @Override
    public boolean isRestricted() {
        return false;
    }

    @Transient
    @Override
    public Date getCfDeletionTimeStamp() {
        return null;
    }

	@Override
	@Transient
	public Variant getDerivedValue(CustomField f) {
		// Any call throws, so callers must not ask a recording for a derived custom-field value.
		throw(new UnsupportedOperationException("Cannot derive value for field type "+f));
	}
	
	/**
	 * Stored as a CLOB, so its length is not limited by a varchar column.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getMediaMarkConfig() {
		return mediaMarkConfig;
	}
	public void setMediaMarkConfig(String mediaMarkConfig) {
		this.mediaMarkConfig = mediaMarkConfig;
	}
	
}
