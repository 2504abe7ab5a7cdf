package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

/**
 * The time a video file was removed from an incident, kept for the deletion policy that holds
 * footage for a while after it leaves an incident. The file and its recording (device, start time,
 * identifier) are stored as plain values, so the row outlives the video file's own row.
 */
@Entity
@Table(indexes = {
		@Index(name = "incident_video_file_removal_file_idx", columnList = "videoFileId"),
		@Index(name = "incident_video_file_removal_recording_idx", columnList = "recordingDeviceId,recordingStartTimeStamp,recordingIdentifier")
})
public class IncidentVideoFileRemoval extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private long videoFileId;
	private Date removedFromIncidentTime;
	private long recordingDeviceId;
	private Date recordingStartTimeStamp;
	private UUID recordingIdentifier;

	protected IncidentVideoFileRemoval() {
	}

	public IncidentVideoFileRemoval(VideoFile video, Date removedFromIncidentTime) {
		this.videoFileId = video.getId();
		this.removedFromIncidentTime = removedFromIncidentTime;
		this.recordingDeviceId = video.getDevice() == null ? -1L : video.getDevice().getId();
		this.recordingStartTimeStamp = video.getRecordingStartTimeStamp();
		this.recordingIdentifier = video.getRecordingIdentifier();
	}

	public long getVideoFileId() {
		return videoFileId;
	}

	public void setVideoFileId(long videoFileId) {
		this.videoFileId = videoFileId;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getRemovedFromIncidentTime() {
		return removedFromIncidentTime;
	}

	public void setRemovedFromIncidentTime(Date removedFromIncidentTime) {
		this.removedFromIncidentTime = removedFromIncidentTime;
	}

	public long getRecordingDeviceId() {
		return recordingDeviceId;
	}

	public void setRecordingDeviceId(long recordingDeviceId) {
		this.recordingDeviceId = recordingDeviceId;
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
}
