/*
 * Holds the shared report services and builds a new web API resource for each call, passing in the
 * request context and the collaborators each resource needs. The factory keeps no per-request
 * state.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.logic.report.action.ReportDeleter;
import com.albenex.pss.manager.logic.report.action.ReportProcessor;
import com.albenex.pss.manager.logic.report.action.ReportRetrier;
import com.albenex.pss.manager.logic.report.action.ScheduledReportUpdater;
import com.albenex.pss.manager.webserver.api.PssResourceContext;
import com.albenex.pss.manager.webserver.api.ReportResource;
import com.albenex.pss.manager.webserver.api.ReportSettingsResource;
import com.albenex.pss.manager.webserver.api.ScheduledReportResource;

import org.springframework.stereotype.Component;

@Component
public class ReportResourceFactory {

	private final ReportHelper reportHelper;
	private final AuditLogger auditLogger;
	private final ReportRetrier reportRetrier;
	private final ReportDeleter reportDeleter;
	private final ReportProcessor reportProcessor;
	private final ScheduledReportUpdater scheduledReportUpdater;

	public ReportResourceFactory(ReportHelper reportHelper, AuditLogger auditLogger,
                                 ReportRetrier reportRetrier, ReportDeleter reportDeleter,
                                 ReportProcessor reportProcessor, ScheduledReportUpdater scheduledReportUpdater) {
		this.reportHelper = reportHelper;
		this.auditLogger = auditLogger;
		this.reportRetrier = reportRetrier;
		this.reportDeleter = reportDeleter;
		this.reportProcessor = reportProcessor;
		this.scheduledReportUpdater = scheduledReportUpdater;
	}

	/**
	 * The report id is passed through without any lookup here. The resource gets the retrier,
	 * deleter and processor but not this factory.
	 */
	public ReportResource createReportResource(long reportId, PssResourceContext context) {
		return new ReportResource(context, reportHelper, auditLogger, reportId, reportRetrier, reportDeleter);
	}

	public ScheduledReportResource createScheduledReportResource(long reportId, PssResourceContext context) {
		// Only the scheduled-report resource receives this factory itself, together with the
		// scheduled report updater.
		return new ScheduledReportResource(context, reportHelper, reportId, this, scheduledReportUpdater);
	}

	public ReportSettingsResource createReportSettingsResource(PssResourceContext context) {
		// The settings resource takes no report id, only the context and the updater.
		return new ReportSettingsResource(context, scheduledReportUpdater);
	}
}
