package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;

import java.util.List;

/**
 * Interface for performing updates to ScheduledReport objects.
 */
public interface ScheduledReportUpdater {
    /**
     * Updates the given ScheduledReport according to parameters in dto.
     * 
     * @param scheduledReport
     *            ScheduledReport object.
     * @param dto
     *            ScheduledReportAdto object containing updates.
     * @param auditSession
     *            AuditSession
     */
    public void updateScheduledReport(ScheduledReport scheduledReport, ScheduledReportAdto dto,
            AuditSession auditSession);

    /**
     * Updates ScheduleReport objects that reference a given CustomReportSchedule.
     * 
     * @param schedules
     *            list of ScheduledReport objects that reference the given CustomReportSchedule
     * @param customSchedule
     *            CustomReportSchedule object.
     * @param importResponse
     *            CustomScheduleImportResponseAdto object.
     */
    public void updateScheduleReportNextPeriodEnd(List<ScheduledReport> schedules,
            CustomReportSchedule customSchedule,
            CustomScheduleImportResponseAdto importResponse);

    /**
     * If necessary (or forced), updates the next period of the given ScheduledReport.
     * 
     * @param scheduledReport
     *            ScheduledReport object to update.
     * @param force
     *            true if update is forced.
     */
    public void updateScheduledReportNextPeriodEnd(ScheduledReport scheduledReport, boolean force);
}
