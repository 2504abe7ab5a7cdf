package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;

/**
 * Interface for updates to report jobs.
 */
public interface ReportUpdater {
    /**
     * Updates the given ReportJob, and saves changes to DB.
     * 
     * @param reportJob
     *            ReportJob object containing updated fields.
     * @param auditSession
     *            AuditSession
     * @return the updated reportJob object.
     */
    public ReportJob updateReportJob(ReportJob reportJob, AuditSession auditSession);
}
