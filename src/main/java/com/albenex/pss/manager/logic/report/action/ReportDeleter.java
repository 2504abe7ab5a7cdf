/*
 * Declares deleting a batch of report jobs under an audit session, returning a count.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.util.List;

public interface ReportDeleter {
    int deleteReportJobs(List<ReportJob> reportJobs, AuditSession auditSession);
}
