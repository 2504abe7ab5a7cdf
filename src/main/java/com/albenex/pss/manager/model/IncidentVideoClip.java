package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.logic.PssFileTypeCategory;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.metadata.IncidentVideoClipMetadata;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.EnumType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * One clip of an incident: a time range of one device's recording, with the video files it spans
 * (table incident_video_clip_file, in order), its notes, bookmarks and annotation (redaction)
 * configuration, the audio and video stream it plays, and whether it has been exported. Its custom
 * field values are those of its first video file. The clip's
 * incident and its place among the incident's clips (incident_id, idx) are mapped by the incident.
 */
@Entity
public class IncidentVideoClip extends SerializableHibernateEntity implements VideoCustomFieldHolder {
	private static final long serialVersionUID = 1L;

	/** Finds the clips of an incident. */
	public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX1 = new DialectAwareSimpleAuxiliaryDatabaseObject(
			"create index incident_video_clip_incident_index on incident_video_clip (incident_id)",
			"drop index incident_video_clip_incident_index on incident_video_clip");

	/** Finds the clips that hold a video file. */
	public static final DialectAwareSimpleAuxiliaryDatabaseObject DB_INDEX2 = new DialectAwareSimpleAuxiliaryDatabaseObject(
			"create index incident_video_clip_file_video_index on incident_video_clip_file (video_file_id)",
			"drop index incident_video_clip_file_video_index on incident_video_clip_file");

	private Device device;
	private Date startTimeStamp;
	private Date endTimeStamp;
	private String notes;
	private String bookmarkConfig;
	private String annotationConfig;
	private Date creationTimeStamp;
	private Date editTimeStamp;
	private List<VideoFile> videoFiles = new ArrayList<>();
	private VideoFile videoFile;
	private int audioStreamIndex;
	private int videoStreamIndex;
	private TrackedExportStatus exportStatus;
	private Date recordingStartTimeStamp;
	private UUID recordingIdentifier;

	protected IncidentVideoClip() {
	}

	public IncidentVideoClip(Device device, Date startTimeStamp, Date endTimeStamp, String notes, String bookmarkConfig,
			String annotationConfig, Date creationTimeStamp, Date editTimeStamp, List<VideoFile> videoFiles,
			int audioStreamIndex, int videoStreamIndex, TrackedExportStatus exportStatus) {
		this.device = device;
		this.startTimeStamp = startTimeStamp;
		this.endTimeStamp = endTimeStamp;
		this.notes = notes;
		this.bookmarkConfig = bookmarkConfig;
		this.annotationConfig = annotationConfig;
		this.creationTimeStamp = creationTimeStamp;
		this.editTimeStamp = editTimeStamp;
		this.videoFiles = new ArrayList<>(videoFiles);
		this.videoFile = videoFiles.isEmpty() ? null : videoFiles.get(0);
		this.audioStreamIndex = audioStreamIndex;
		this.videoStreamIndex = videoStreamIndex;
		this.exportStatus = exportStatus;
		takeRecordingInfoFromFirstFile();
	}

	public IncidentVideoClip(Device device, Date startTimeStamp, Date endTimeStamp, String notes, String bookmarkConfig,
			String annotationConfig, Date creationTimeStamp, Date editTimeStamp, List<VideoFile> videoFiles,
			int audioStreamIndex, int videoStreamIndex) {
		this(device, startTimeStamp, endTimeStamp, notes, bookmarkConfig, annotationConfig, creationTimeStamp,
				editTimeStamp, videoFiles, audioStreamIndex, videoStreamIndex, null);
	}

	public IncidentVideoClip(Device device, Date startTimeStamp, Date endTimeStamp, List<VideoFile> videoFiles,
			int audioStreamIndex, int videoStreamIndex) {
		this(device, startTimeStamp, endTimeStamp, null, null, null, null, null, videoFiles, audioStreamIndex,
				videoStreamIndex);
	}

	/** A clip over the files of a clip buffer, with the buffer's annotation configuration. */
	public IncidentVideoClip(VideoFileClipBuffer clipBuffer, UiBundle.Accessor bundle, int audioStreamIndex, int videoStreamIndex) {
		this(clipBuffer.getClipStartVideo() == null ? null : clipBuffer.getClipStartVideo().getDevice(),
				clipBuffer.getClipStart(), clipBuffer.getClipEnd(), null, null, clipBuffer.getAnnotationConfigString(),
				new Date(), new Date(), clipBuffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP), audioStreamIndex, videoStreamIndex);
	}

	/**
	 * A clip imported from another site; its video files are set afterwards from the URNs in the
	 * metadata.
	 */
	public IncidentVideoClip(Device device, IncidentVideoClipMetadata metadata) {
		this.device = device;
	}

	/** A copy of the clip for another incident; it starts out not exported. */
	public IncidentVideoClip(IncidentVideoClip src) {
		this(src.device, src.startTimeStamp, src.endTimeStamp, src.notes, src.bookmarkConfig, src.annotationConfig,
				new Date(), new Date(), src.videoFiles, src.audioStreamIndex, src.videoStreamIndex);
		this.recordingStartTimeStamp = src.recordingStartTimeStamp;
		this.recordingIdentifier = src.recordingIdentifier;
	}

	/** The recording info comes from the file at index 0, as the upgrade that added it does. */
	private void takeRecordingInfoFromFirstFile() {
		VideoFile first = getFirstVideoFile();
		if (first != null) {
			recordingStartTimeStamp = first.getRecordingStartTimeStamp();
			recordingIdentifier = first.getRecordingIdentifier();
		}
	}

	/**
	 * Whether choosing another stream would show content the annotation configuration redacts: any
	 * video redaction for a video stream, any other annotation for an audio stream.
	 */
	public static boolean streamSelectRequiresUnredact(String annotationConfig, boolean videoStream) {
		if (annotationConfig == null || annotationConfig.isEmpty()) {
			return false;
		}
		AnnotationConfig config = AnnotationConfig.parse(annotationConfig);
		if (config.annotations == null) {
			return false;
		}
		for (AnnotationConfig.Annotation a : config.annotations) {
			if (a != null && a.isVideo() == videoStream) {
				return true;
			}
		}
		return false;
	}

	@ManyToOne
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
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

	@JdbcTypeCode(Types.CLOB)
	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getBookmarkConfig() {
		return bookmarkConfig;
	}

	public void setBookmarkConfig(String bookmarkConfig) {
		this.bookmarkConfig = bookmarkConfig;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getAnnotationConfig() {
		return annotationConfig;
	}

	public void setAnnotationConfig(String annotationConfig) {
		this.annotationConfig = annotationConfig;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getEditTimeStamp() {
		return editTimeStamp;
	}

	public void setEditTimeStamp(Date editTimeStamp) {
		this.editTimeStamp = editTimeStamp;
	}

	@ManyToMany
	@JoinTable(name = "incident_video_clip_file", joinColumns = @JoinColumn(name = "incident_video_clip_id"),
			inverseJoinColumns = @JoinColumn(name = "video_file_id"))
	@OrderColumn(name = "idx", nullable = false)
	public List<VideoFile> getVideoFiles() {
		return videoFiles;
	}

	public void setVideoFiles(List<VideoFile> videoFiles) {
		this.videoFiles = videoFiles;
	}

	/** The clip's first video file; VideoFile.getClips lists the clips by it. */
	@ManyToOne(fetch = FetchType.LAZY)
	public VideoFile getVideoFile() {
		return videoFile;
	}

	protected void setVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
	}

	public int getAudioStreamIndex() {
		return audioStreamIndex;
	}

	public void setAudioStreamIndex(int audioStreamIndex) {
		this.audioStreamIndex = audioStreamIndex;
	}

	public int getVideoStreamIndex() {
		return videoStreamIndex;
	}

	public void setVideoStreamIndex(int videoStreamIndex) {
		this.videoStreamIndex = videoStreamIndex;
	}

	/** Null for a clip never tracked, which reads as not exported. */
	@Enumerated(EnumType.ORDINAL)
	public TrackedExportStatus getExportStatus() {
		return exportStatus;
	}

	public void setExportStatus(TrackedExportStatus exportStatus) {
		this.exportStatus = exportStatus;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getRecordingStartTimeStamp() {
		return recordingStartTimeStamp;
	}

	public void setRecordingStartTimeStamp(Date recordingStartTimeStamp) {
		this.recordingStartTimeStamp = recordingStartTimeStamp;
	}

	public UUID getRecordingIdentifier() {
		return recordingIdentifier;
	}

	public void setRecordingIdentifier(UUID recordingIdentifier) {
		this.recordingIdentifier = recordingIdentifier;
	}

	@Transient
	private VideoFile getFirstVideoFile() {
		return videoFiles == null || videoFiles.isEmpty() ? null : videoFiles.get(0);
	}

	/** The file category of the clip's first file. */
	@Transient
	public PssFileTypeCategory getCategory() {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getFileType().getCategory();
	}

	@Override
	@Transient
	public Map<CustomField, Variant> getProperties() {
		VideoFile first = getFirstVideoFile();
		return first == null ? Collections.emptyMap() : first.getProperties();
	}

	@Override
	public Variant getDerivedValue(CustomField f) {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getDerivedValue(f);
	}

	@Override
	@Transient
	public Date getCfDeletionTimeStamp() {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getCfDeletionTimeStamp();
	}

	@Override
	@Transient
	public boolean isRestricted() {
		VideoFile first = getFirstVideoFile();
		return first != null && first.isRestricted();
	}

	@Override
	@Transient
	public PssUserOrGroup getOwner() {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getOwner();
	}

	/** The media type of the clip's first file. */
	@Override
	@Transient
	public VideoFileMediaType getMediaType() {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getMediaType();
	}

	@Transient
	public boolean isVideoMediaType() {
		return getMediaType() == VideoFileMediaType.VIDEO;
	}

	/** The name of the clip's first file. */
	@Transient
	public String getName() {
		VideoFile first = getFirstVideoFile();
		return first == null ? null : first.getName();
	}

	/** Whether the clip's files are on this server. */
	@Transient
	public boolean isLocal() {
		VideoFile first = getFirstVideoFile();
		return first == null || first.isLocal();
	}

	/** Whether the clip has files and every one of them can be used. */
	@Override
	@Transient
	public boolean isAvailable() {
		if (videoFiles == null || videoFiles.isEmpty()) {
			return false;
		}
		for (VideoFile vf : videoFiles) {
			if (!vf.isAvailable()) {
				return false;
			}
		}
		return true;
	}

	/** The length of the clip's time range; 0 while either end is unknown. */
	@Transient
	public double getDurationInSeconds() {
		if (startTimeStamp == null || endTimeStamp == null) {
			return 0;
		}
		return (endTimeStamp.getTime() - startTimeStamp.getTime()) / 1000.0;
	}

	/** Records this clip, being new, as added. */
	public void getNewClipChanges(IncidentChanges changes) {
		changes.addClip(this, IncidentChanges.CLIP_ADDED);
	}
}
