/*
 * Holds the period and version of an incidents summary report and collects its incident rows.
 */
package com.albenex.pss.manager.model.reports.incidentsummary;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The incidents summary report: its period and one IncidentSummaryReport per incident.
 */
public class IncidentsSummaryReport extends Report {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept in the order added; the getter returns this list itself, so callers can change it
	 * directly.
	 */
	private final List<IncidentSummaryReport> incidentReports = new ArrayList<>();

	public IncidentsSummaryReport(Date startTime, Date endTime, Long version) {
		super(startTime, endTime, version);
	}

	public void addIncidentReport(IncidentSummaryReport incidentReport) {
		incidentReports.add(incidentReport);
	}

	public List<IncidentSummaryReport> getIncidentReports() {
		return incidentReports;
	}
}
