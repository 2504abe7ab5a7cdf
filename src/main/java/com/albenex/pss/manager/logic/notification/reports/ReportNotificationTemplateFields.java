package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.model.reports.ReportType;

/**
 * The report fields of one report notification message: the kind of report, and the report
 * content rendered for the recipient.
 */
public record ReportNotificationTemplateFields(ReportType reportType, String reportData) {
}
