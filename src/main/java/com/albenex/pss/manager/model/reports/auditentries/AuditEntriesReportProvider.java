/*
 * Declares how a report gets its audit-entry filter builder from the API config, with an overload
 * that also receives the ReportJob being run.
 */
package com.albenex.pss.manager.model.reports.auditentries;

import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;

public interface AuditEntriesReportProvider {
    AuditEntryFilter.Builder getFilterBuilder(AuditEntryReportConfigAdto dto);
    AuditEntryFilter.Builder getFilterBuilder(AuditEntryReportConfigAdto config, ReportJob job);
}
