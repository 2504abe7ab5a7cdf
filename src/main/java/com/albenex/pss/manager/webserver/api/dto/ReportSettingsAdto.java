package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the report settings.
 */
public class ReportSettingsAdto {

    public Integer reportsAutoDeleteMinAge;
    public String scheduledReportTime;
    public String pdfAuditLogOrganizationName;
    public boolean reportsDownloadAsZip;
    public boolean reportsDownloadAsCsv;
}
