/*
 * Persistent record of one export of a redaction project. It is created with its project and the
 * service's export id, and later given the redacted clip and the time of redaction through
 * setters. The project owns its renders through a cascaded list ordered by redactedTimestamp.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.IncidentVideoClip;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * One render of a redaction project: the export on the redaction service and the redacted clip that it gave.
 * Table redaction_project_render (redaction_project_id as the DAO's SQL joins it).
 */
@Entity
@Table(name = "redaction_project_render")
public class RedactionProjectRender extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private RedactionProject redactionProject;
	private IncidentVideoClip redactedClip;
	private String exportId;
	private Date redactedTimestamp;

	/**
	 * For Hibernate to build loaded instances.
	 */
	protected RedactionProjectRender() {
	}

	/**
	 * The redacted clip and timestamp stay null until set; a render without a timestamp loses to
	 * any timestamped render in RedactionProject.getLatestRender.
	 */
	public RedactionProjectRender(RedactionProject redactionProject, String exportId) {
		this.redactionProject = redactionProject;
		this.exportId = exportId;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "redaction_project_id", nullable = false)
	public RedactionProject getRedactionProject() {
		return redactionProject;
	}

	public void setRedactionProject(RedactionProject redactionProject) {
		this.redactionProject = redactionProject;
	}

	/**
	 * Optional, and null until the redacted clip exists and is set.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_redacted_clip_id")
	public IncidentVideoClip getRedactedClip() {
		return redactedClip;
	}

	public void setRedactedClip(IncidentVideoClip redactedClip) {
		this.redactedClip = redactedClip;
	}

	/** The export's id on the redaction service. */
	public String getExportId() {
		return exportId;
	}

	public void setExportId(String exportId) {
		this.exportId = exportId;
	}

	/**
	 * Drives both the sort of the project's render list and the choice of the latest render.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getRedactedTimestamp() {
		return redactedTimestamp;
	}

	public void setRedactedTimestamp(Date redactedTimestamp) {
		this.redactedTimestamp = redactedTimestamp;
	}
}
