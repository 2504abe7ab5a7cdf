/*
 * Copies one incident's id, signature, clip count and owner user name from an IncidentSummary into
 * a Report that carries the summary report's period and version, so each incident row has the same
 * window as the report that holds it.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.reports.Report;

import java.util.Date;

/**
 * One incident's line of the incidents summary report: its id, number of clips and owner.
 */
public class IncidentSummaryReport extends Report {
	private static final long serialVersionUID = 1L;

	private final Long incidentId;
	private final String signature;
	private final int numClips;
	private final String ownerName;

	/**
	 * The fields are read once here, so a later change to the IncidentSummary does not reach this
	 * row.
	 */
	public IncidentSummaryReport(IncidentSummary incident, Date startTime, Date endTime, Long version) {
		super(startTime, endTime, version);
		this.incidentId = incident.id;
		this.signature = incident.signature;
		this.numClips = incident.numClips;
		this.ownerName = incident.ownerUsername;
	}

	public Long getIncidentId() {
		return incidentId;
	}

	public String getSignature() {
		return signature;
	}

	public int getNumClips() {
		return numClips;
	}

	public String getOwnerName() {
		return ownerName;
	}
}
