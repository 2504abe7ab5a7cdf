/*
 * Joins one exported recording to one of its video files and tracks that file's export state.
 * ExportRecording reaches these rows through its videoFiles list, which cascades every operation
 * and deletes rows removed from it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;

/**
 * One video file of an exported recording and its export state. Table export_recording_video_file
 * (export_recording_id, video_file_id, state by ordinal as the given SQL reads them).
 */
@Entity
public class ExportRecordingVideoFile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal, so new constants belong at the end; reordering would change the meaning
	 * of rows already saved.
	 */
	public enum ExportRecordingFileState {
		EXPORTED, EXPORT_CANCELLED, PENDING;
	}

	private ExportRecording exportRecording;
	private VideoFile videoFile;
	/**
	 * The column is not nullable, so this must not be null at save.
	 */
	private ExportRecordingFileState state = ExportRecordingFileState.PENDING;

	protected ExportRecordingVideoFile() {
	}

	/**
	 * Sets only this side. The caller must also add the object to the recording's videoFiles list,
	 * or that list stays out of step until reloaded.
	 */
	public ExportRecordingVideoFile(ExportRecording exportRecording, VideoFile videoFile) {
		this.exportRecording = exportRecording;
		this.videoFile = videoFile;
	}

	/**
	 * The link is owned here, because the recording's list is mappedBy this property. Being lazy,
	 * the recording may fail to load once its session has closed.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "export_recording_id", nullable = false)
	public ExportRecording getExportRecording() {
		return exportRecording;
	}

	public void setExportRecording(ExportRecording exportRecording) {
		this.exportRecording = exportRecording;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "video_file_id", nullable = false)
	public VideoFile getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
	}

	@Enumerated(EnumType.ORDINAL)
	@Column(nullable = false)
	public ExportRecordingFileState getState() {
		return state;
	}

	public void setState(ExportRecordingFileState state) {
		this.state = state;
	}
}
