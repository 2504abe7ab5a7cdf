/*
 * Persistent record of one automatic redaction job on an incident clip. The constructor sets the
 * incident, original clip and owner and stamps all three timestamps. The service's ids, web URL,
 * export job, callback key and status are filled in later through setters as the job advances.
 * Hibernate mapping annotations sit on the getters. Renders hang off the project in a cascaded,
 * ordered list, getLatestRender picks the newest of them, and progress lives only in memory.
 */
package com.albenex.pss.manager.model.calipsa;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An AI redaction project of the redaction service for one clip of an incident: the original clip, the clip composed
 * for the service, the renders of redacted clips made from it, and the project's state on the service. Table
 * redaction_project (incident_id, incident_original_clip_id, owner_id, project_id, last_updated_timestamp as the
 * DAO's SQL reads them).
 */
@Entity
@Table(name = "redaction_project")
public class RedactionProject extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private String projectName;
	private Incident incident;
	private IncidentVideoClip originalClip;
	private IncidentVideoClip composedClip;
	/**
	 * Starts as an empty list so a new project can gain renders and answer getLatestRender before
	 * it is saved; the loop there would throw on a null list.
	 */
	private List<RedactionProjectRender> redactedClips = new ArrayList<>();
	private PssUserOrGroup owner;
	private String projectId;
	private String videoId;
	private String calipsaWebUrl;
	private Long exportJobId;
	private String callbackApiKey;
	private ProjectStatus projectStatus;
	private Date createdTimestamp;
	private Date lastUpdatedTimestamp;
	private Date lastAccessedTimestamp;
	private transient Integer progress;

	/**
	 * No-argument constructor for Hibernate to build loaded instances.
	 */
	protected RedactionProject() {
	}

	/**
	 * The creation, last-updated and last-accessed timestamps all start at the same moment;
	 * projectId, videoId, status and the composed clip stay null until the redaction flow sets
	 * them.
	 */
	public RedactionProject(String projectName, Incident incident, IncidentVideoClip originalClip, PssUserOrGroup owner) {
		this.projectName = projectName;
		this.incident = incident;
		this.originalClip = originalClip;
		this.owner = owner;
		this.createdTimestamp = new Date();
		this.lastUpdatedTimestamp = createdTimestamp;
		this.lastAccessedTimestamp = createdTimestamp;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * Required, lazily loaded link to the incident; incident_id may not be null.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "incident_id", nullable = false)
	public Incident getIncident() {
		return incident;
	}

	public void setIncident(Incident incident) {
		this.incident = incident;
	}

	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "incident_original_clip_id", nullable = false)
	public IncidentVideoClip getOriginalClip() {
		return originalClip;
	}

	public void setOriginalClip(IncidentVideoClip originalClip) {
		this.originalClip = originalClip;
	}

	/**
	 * Optional, unlike the original clip: null until a composed clip has been made and set.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "incident_composed_clip_id")
	public IncidentVideoClip getComposedClip() {
		return composedClip;
	}

	public void setComposedClip(IncidentVideoClip composedClip) {
		this.composedClip = composedClip;
	}

	/**
	 * Cascade ALL with orphan removal: saving or deleting the project does the same to its
	 * renders, and a render dropped from this list is deleted. Loaded lists come sorted by
	 * redactedTimestamp, but a list built in memory keeps insertion order.
	 */
	@OneToMany(mappedBy = "redactionProject", cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("redactedTimestamp")
	public List<RedactionProjectRender> getRedactedClips() {
		return redactedClips;
	}

	public void setRedactedClips(List<RedactionProjectRender> redactedClips) {
		this.redactedClips = redactedClips;
	}

	/** The render made last, or null when none was made. */
	@Transient
	public RedactionProjectRender getLatestRender() {
		// Scans the whole list rather than trusting its sort. The first render is taken, and a
		// later one replaces it only when it has a timestamp and the current pick has none or an
		// earlier one. Example: renders A (no time), B at 10:00 and C at 09:00 pick A, then B, and
		// B stays. With equal times the earlier list entry wins, and with no times at all the
		// first entry is returned.
		RedactionProjectRender latest = null;
		for (RedactionProjectRender render : redactedClips) {
			if (latest == null || (render.getRedactedTimestamp() != null && (latest.getRedactedTimestamp() == null
					|| render.getRedactedTimestamp().after(latest.getRedactedTimestamp())))) {
				latest = render;
			}
		}
		return latest;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "owner_id")
	public PssUserOrGroup getOwner() {
		return owner;
	}

	public void setOwner(PssUserOrGroup owner) {
		this.owner = owner;
	}

	/** The project's id on the redaction service, null until the service has created it. */
	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	/**
	 * Stored as a CLOB so a long web URL is not cut to a varchar length.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getCalipsaWebUrl() {
		return calipsaWebUrl;
	}

	public void setCalipsaWebUrl(String calipsaWebUrl) {
		this.calipsaWebUrl = calipsaWebUrl;
	}

	public Long getExportJobId() {
		return exportJobId;
	}

	public void setExportJobId(Long exportJobId) {
		this.exportJobId = exportJobId;
	}

	public String getCallbackApiKey() {
		return callbackApiKey;
	}

	public void setCallbackApiKey(String callbackApiKey) {
		this.callbackApiKey = callbackApiKey;
	}

	/**
	 * Stored by ordinal position, so inserting or reordering ProjectStatus constants would change
	 * what existing rows mean.
	 */
	@Enumerated(EnumType.ORDINAL)
	public ProjectStatus getProjectStatus() {
		return projectStatus;
	}

	public void setProjectStatus(ProjectStatus projectStatus) {
		this.projectStatus = projectStatus;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public void setLastUpdatedTimestamp(Date lastUpdatedTimestamp) {
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastAccessedTimestamp() {
		return lastAccessedTimestamp;
	}

	public void setLastAccessedTimestamp(Date lastAccessedTimestamp) {
		this.lastAccessedTimestamp = lastAccessedTimestamp;
	}

	/** The progress (0-100) of the running analysis or render, as the redaction logic last saw it; not stored. */
	@Transient
	public Integer getProgress() {
		return progress;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}
}
