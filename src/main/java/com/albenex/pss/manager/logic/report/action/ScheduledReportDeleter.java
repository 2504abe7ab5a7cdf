package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ScheduledReport;

/**
 * Interface for deleting ScheduledReport objects and their associated ReportJob objects.
 */
public interface ScheduledReportDeleter {
    /**
     * Deletes given ScheduledReport object, and all associated ReportJob objects. Also marks the
     * ScheduledReport as deleted.
     * 
     * @param scheduledReport
     *            ScheduledReport object.
     * @param auditSession
     *            AuditSession
     */
    public void deleteScheduledReport(ScheduledReport scheduledReport, AuditSession auditSession);

    /**
     * Deletes old reports for this ScheduledReport, retaining its 'maxOldReports' latest reports.
     * 
     * @param scheduledReport
     *            the ScheduledReport to process for deletions
     */
    public void deleteOldReports(ScheduledReport scheduledReport);

    /**
     * Deletes old reports for this ScheduledReport.
     * 
     * @param scheduledReport
     *            the ScheduledReport to process for deletions
     * @param retainLatestNReports
     *            the requested number of latest non-deletable reports to retain (while deleting all older
     *            ones).
     * @return number of reports deleted
     */
    public int deleteOldReports(ScheduledReport scheduledReport, int retainLatestNReports);
}
