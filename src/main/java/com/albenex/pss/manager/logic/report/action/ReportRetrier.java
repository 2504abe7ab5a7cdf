/*
 * Declares retrying a single report job, with the audit session used for logging.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;

public interface ReportRetrier {
    void retryReportJob(ReportJob reportJob, AuditSession auditSession);
}
