/*
 * Copies the report-related values from Settings into API JSON, after the base class has taken the
 * shared settings and the read-only flag. The given custom report schedules are wrapped in a
 * CustomReportScheduleAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.LocalTime;
import java.util.List;

import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the report settings.
 */
public class ReportSettingsAdto extends BaseSettingsAdto {

    public Integer reportsAutoDeleteMinAge;
    public LocalTime scheduledReportTime;
    public String pdfAuditLogOrganizationName;
    public boolean reportsDownloadAsZip;
    public boolean reportsDownloadAsCsv;
    public CustomReportScheduleAdto customReportSchedules;

    public ReportSettingsAdto() {
    }

    public ReportSettingsAdto(Settings settings, boolean readOnly, List<CustomReportSchedule> reportSchedules) {
        super(settings, readOnly);
        reportsAutoDeleteMinAge = settings.getReportsAutoDeleteMinAge();
        scheduledReportTime = settings.getScheduledReportTime();
        pdfAuditLogOrganizationName = settings.getPdfAuditLogOrganizationName();
        reportsDownloadAsZip = settings.isReportsDownloadAsZip();
        reportsDownloadAsCsv = settings.isReportsDownloadAsCsv();
        // The schedules list is wrapped as a whole; an object built by the no-argument constructor
        // has this field null.
        customReportSchedules = new CustomReportScheduleAdto(reportSchedules);
    }
}
