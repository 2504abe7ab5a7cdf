package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;


/**
 * A video offered to a network video recorder, numbered in the order offered, and whether the recorder has
 * acknowledged it. Table video_edge_nvr_file (video_file_id, video_edge_nvr_id, downloaded as the given SQL reads
 * them). The sequence number comes from the NVR's counter (video_edge_nvr.last_sequence_number_used) as the file is
 * made for it (VideoEdgeNvrLogic.updateNvrWithVideo).
 */
@Entity
public class VideoEdgeNvrFile extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private VideoEdgeNvr videoEdgeNvr;
	private VideoFile videoFile;
	private Long sequenceNumber;
	private Boolean downloaded = false;

	protected VideoEdgeNvrFile() {
	}

	public VideoEdgeNvrFile(VideoEdgeNvr videoEdgeNvr, VideoFile videoFile) {
		this.videoEdgeNvr = videoEdgeNvr;
		this.videoFile = videoFile;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "video_edge_nvr_id", nullable = false)
	public VideoEdgeNvr getVideoEdgeNvr() {
		return videoEdgeNvr;
	}

	public void setVideoEdgeNvr(VideoEdgeNvr videoEdgeNvr) {
		this.videoEdgeNvr = videoEdgeNvr;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "video_file_id", nullable = false)
	public VideoFile getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
	}

	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Column(nullable = false)
	public Boolean getDownloaded() {
		return downloaded;
	}

	public void setDownloaded(Boolean downloaded) {
		this.downloaded = downloaded;
	}
}
