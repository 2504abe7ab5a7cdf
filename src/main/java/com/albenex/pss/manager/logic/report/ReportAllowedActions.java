/*
 * Works out once, at construction, which actions a user may take on a report job. Scheduled-report
 * jobs are checked against the scheduled-report permissions and ad hoc jobs against the plain
 * report permissions. The getters only read the stored flags, and asString packs them into
 * letters.
 */
package com.albenex.pss.manager.logic.report;

import static com.albenex.pss.manager.auth.PssPermission.AUDIT_VIEW_ALL;
import static com.albenex.pss.manager.auth.PssPermission.REPORTS_MANAGE;
import static com.albenex.pss.manager.auth.PssPermission.REPORTS_VIEW;
import static com.albenex.pss.manager.auth.PssPermission.SCHEDULED_REPORTS_MANAGE;
import static com.albenex.pss.manager.auth.PssPermission.SCHEDULED_REPORTS_VIEW;
import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;

public class ReportAllowedActions {

	private final boolean canManageReport;
	private final boolean canViewReportContent;
	private final boolean canRetryReport;
	private final boolean canCancelReport;

	public ReportAllowedActions(ReportJob report, UserPermissionProvider permissions) {
		// A job that came from a scheduled report can never be retried. Managing and viewing it
		// need the scheduled-report permissions.
		if (report.getScheduledReport() != null) {
			this.canManageReport = has(permissions, SCHEDULED_REPORTS_MANAGE);
			this.canViewReportContent = has(permissions, SCHEDULED_REPORTS_VIEW)
					&& canViewAuditReport(report, permissions);
			this.canRetryReport = false;
			// Cancelling needs the job to be generating at the time of construction and the
			// CANCEL_REPORTS permission, on both branches.
			this.canCancelReport = report.isGenerating() && has(permissions, PssPermission.CANCEL_REPORTS);
		} else {
			this.canManageReport = has(permissions, REPORTS_MANAGE);
			this.canViewReportContent = has(permissions, REPORTS_VIEW)
					&& canViewAuditReport(report, permissions);
			// An ad hoc job can be retried only if it is not a DEVICES report and the user can
			// manage reports.
			this.canRetryReport = report.getType() != ReportType.DEVICES
					&& canManageReport;
			this.canCancelReport = report.isGenerating() && has(permissions, PssPermission.CANCEL_REPORTS);
		}
	}

	/**
	 * Only AUDIT_ENTRIES reports need AUDIT_VIEW_ALL on top of the view permission. Every other
	 * type passes this check.
	 */
	private boolean canViewAuditReport(ReportJob report, UserPermissionProvider permissions) {
		return report.getType() != ReportType.AUDIT_ENTRIES || has(permissions, AUDIT_VIEW_ALL);
	}

	public boolean isVisible() {
		return canManageReport || canViewReportContent;
	}

	public boolean canViewContent() {
		return canViewReportContent;
	}

	public boolean canDownload() {
		return canViewReportContent;
	}

	public boolean canDelete() {
		return canManageReport;
	}

	public boolean canRetry() {
		return canRetryReport;
	}

	public boolean canCancel() {
		return canCancelReport;
	}

	/**
	 * Letters always come in the order v d D r c. Download mirrors view, so v and d always appear
	 * together. For example, a manager with view rights on an idle ad hoc USERS report gets
	 * "vdDr".
	 */
	public String asString() {
		StringBuilder sb = new StringBuilder(4);
		if (canViewContent())
			sb.append("v");
		if (canDownload())
			sb.append("d");
		if (canDelete())
			sb.append("D");
		if (canRetry())
			sb.append("r");
		if (canCancel())
			sb.append("c");
		return sb.toString();
	}
}
