package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A recording (the video files of one recording identifier) that is exported as a whole to an evidence store, with
 * the state of each of its files. Table export_recording; the states are stored by ordinal as the given SQL compares
 * them (the SQL fixes the first two of each enum; the others are named from the export logic's use).
 */
@Entity
public class ExportRecording extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	public enum ExportRecordingState {
		EXPORT_CANCELLED, EXPORT_COMPLETED, EXPORTING, EXPORT_FAILED;
	}

	private UUID recordingId;
	private String evidenceId;
	private ExportRecordingState state = ExportRecordingState.EXPORTING;
	private Date recordingStartTime;
	private String errorMessage;
	private List<ExportRecordingVideoFile> videoFiles = new ArrayList<>();

	protected ExportRecording() {
	}

	public ExportRecording(UUID recordingId, String evidenceId, Date recordingStartTime) {
		this.recordingId = recordingId;
		this.evidenceId = evidenceId;
		this.recordingStartTime = recordingStartTime;
	}

	@Column(nullable = false, unique = true)
	public UUID getRecordingId() {
		return recordingId;
	}

	public void setRecordingId(UUID recordingId) {
		this.recordingId = recordingId;
	}

	public String getEvidenceId() {
		return evidenceId;
	}

	public void setEvidenceId(String evidenceId) {
		this.evidenceId = evidenceId;
	}

	@Enumerated(EnumType.ORDINAL)
	@Column(nullable = false)
	public ExportRecordingState getState() {
		return state;
	}

	public void setState(ExportRecordingState state) {
		this.state = state;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getRecordingStartTime() {
		return recordingStartTime;
	}

	public void setRecordingStartTime(Date recordingStartTime) {
		this.recordingStartTime = recordingStartTime;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@OneToMany(mappedBy = "exportRecording", cascade = CascadeType.ALL, orphanRemoval = true)
	public List<ExportRecordingVideoFile> getVideoFiles() {
		return videoFiles;
	}

	public void setVideoFiles(List<ExportRecordingVideoFile> videoFiles) {
		this.videoFiles = videoFiles;
	}
}
