/*
 * Works out once, at construction, which actions a user may take on a scheduled report: viewing
 * (and downloading its latest result) needs the scheduled-report view permission, managing
 * (editing, deleting) the scheduled-report manage permission. asString packs the flags into the
 * same letters as ReportAllowedActions.
 */
package com.albenex.pss.manager.logic.report;

import static com.albenex.pss.manager.auth.PssPermission.SCHEDULED_REPORTS_MANAGE;
import static com.albenex.pss.manager.auth.PssPermission.SCHEDULED_REPORTS_VIEW;
import static com.albenex.pss.manager.auth.PssPermissions.has;

import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.ScheduledReport;

public class ScheduledReportAllowedActions {

	private final boolean canManageReport;
	private final boolean canViewReport;

	public ScheduledReportAllowedActions(ScheduledReport scheduledReport, UserPermissionProvider permissions) {
		this.canManageReport = has(permissions, SCHEDULED_REPORTS_MANAGE);
		this.canViewReport = has(permissions, SCHEDULED_REPORTS_VIEW);
	}

	/**
	 * Letters come in the order v d D, as in ReportAllowedActions: view, download, delete.
	 */
	public String asString() {
		StringBuilder sb = new StringBuilder(3);
		if (canViewReport)
			sb.append("v");
		if (canViewReport)
			sb.append("d");
		if (canManageReport)
			sb.append("D");
		return sb.toString();
	}
}
