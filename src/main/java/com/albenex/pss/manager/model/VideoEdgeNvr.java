package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.time.Instant;

/**
 * A network video recorder that copies footage from this server: its own id, when it last connected, the version
 * of the newest video already offered to it (videos above that version are offered next) and the last sequence
 * number given to a file offered to it (its files are numbered 1, 2, ... in the order offered).
 */
@Entity
public class VideoEdgeNvr extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String nvrId;
	private Instant lastConnected;
	private Long lastProcessedVideoVersion = 0L;
	private Long lastSequenceNumberUsed = 0L;

	protected VideoEdgeNvr() {
	}

	public VideoEdgeNvr(String nvrId) {
		this.nvrId = nvrId;
		this.lastConnected = Instant.now();
	}

	@Column(nullable = false, unique = true)
	public String getNvrId() {
		return nvrId;
	}

	public void setNvrId(String nvrId) {
		this.nvrId = nvrId;
	}

	public Instant getLastConnected() {
		return lastConnected;
	}

	public void setLastConnected(Instant lastConnected) {
		this.lastConnected = lastConnected;
	}

	@Column(nullable = false)
	public Long getLastProcessedVideoVersion() {
		return lastProcessedVideoVersion;
	}

	public void setLastProcessedVideoVersion(Long lastProcessedVideoVersion) {
		this.lastProcessedVideoVersion = lastProcessedVideoVersion;
	}

	@Column(nullable = false)
	public Long getLastSequenceNumberUsed() {
		return lastSequenceNumberUsed;
	}

	public void setLastSequenceNumberUsed(Long lastSequenceNumberUsed) {
		this.lastSequenceNumberUsed = lastSequenceNumberUsed;
	}
}
