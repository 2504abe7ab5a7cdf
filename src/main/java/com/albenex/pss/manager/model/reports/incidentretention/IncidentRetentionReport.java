package com.albenex.pss.manager.model.reports.incidentretention;

import com.albenex.pss.manager.model.reports.Report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The incident retention report: one item per incident that is due for deletion, with its
 * scheduled deletion time (ISO-8601 text), label, owner and id.
 */
public class IncidentRetentionReport extends Report {
	private static final long serialVersionUID = 1L;

	public record IncidentRetentionReportItem(String scheduledDeletionTime, String label, String ownerUsername, String id)
			implements java.io.Serializable {
	}

	private final List<IncidentRetentionReportItem> items;

	public IncidentRetentionReport(Date startTime, Date endTime, Long version, List<IncidentRetentionReportItem> items) {
		super(startTime, endTime, version);
		this.items = new ArrayList<>(items);
	}

	public List<IncidentRetentionReportItem> getItems() {
		return items;
	}
}
