package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

/**
 * Interface for reading ScheduledReport objects.
 */
public interface ScheduledReportReader {
    /**
     * Uses the given deadline date to work out the next ScheduledReport that should run.
     */
    public ScheduledReport getNextPendingScheduledReportJob(LocalDateTime deadline);

    /**
     * @return list of all ScheduledReport objects.
     */
    public List<ScheduledReport> getAllScheduledReports();

    /**
     * @return list of all ScheduledReport objects, excluding those of type
     *         ReportType.INCIDENT_RETENTION
     */
    public List<ScheduledReport> getScheduledReportsExcludingIncidentRetention();

    /**
     * @return map between scheduled report id and latest executed report
     */
    public Map<Long, ReportJob> getLatestReports();

    /**
     * @return latest executed report
     * @param scheduledReport
     *            the report to get the latest report for
     */
    public ReportJob getLatestReportForScheduledReport(ScheduledReport scheduledReport);
}
