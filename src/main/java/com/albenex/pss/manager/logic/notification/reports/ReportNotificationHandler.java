package com.albenex.pss.manager.logic.notification.reports;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;

/**
 * Works out who is told about a finished scheduled report, and what each of them is told.
 */
public interface ReportNotificationHandler {

    /** True if the report is one that notifications are sent for. */
    boolean isReportForNotifications();

    /** The recipients, each with the report fields for its notification. */
    Map<PssUserOrGroup, ReportNotificationTemplateFields> getDataForNotifications();
}
