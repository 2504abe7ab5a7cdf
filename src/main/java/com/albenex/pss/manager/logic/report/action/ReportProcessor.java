/*
 * Declares entry points that queue a report job, either directly or for a scheduled report, and
 * that cancel a running job by its id.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;

public interface ReportProcessor {
    ReportJob processReportJob(ReportJob job, AuditSession auditSession);

    ReportJob processReportJob(ReportJob job, AuditSession auditSession, ScheduledReport scheduledReport);

    void cancelRunningReportJob(long id, AuditSession auditSession);
}
