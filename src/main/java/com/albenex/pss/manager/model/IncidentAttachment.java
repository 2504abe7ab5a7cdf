package com.albenex.pss.manager.model;

import jakarta.persistence.Embeddable;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Date;

/**
 * A file attached to an incident: one row of incident_attached_file, whose incident_id and idx
 * belong to the incident's list of attachments. A removed attachment keeps its row with a
 * deletion time, so its file is cleaned up some time later.
 */
@Embeddable
public class IncidentAttachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private AttachedFile attachedFile;
	private Date deletionTimeStamp;

	protected IncidentAttachment() {
	}

	public IncidentAttachment(AttachedFile attachedFile) {
		this.attachedFile = attachedFile;
	}

	@ManyToOne
	@JoinColumn(name = "attached_file_id")
	public AttachedFile getAttachedFile() {
		return attachedFile;
	}

	public void setAttachedFile(AttachedFile attachedFile) {
		this.attachedFile = attachedFile;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	/** How the audit log names the attachment: its file's original name. */
	@Transient
	public String getDescription() {
		return attachedFile == null ? null : attachedFile.getOriginalFileName();
	}
}
