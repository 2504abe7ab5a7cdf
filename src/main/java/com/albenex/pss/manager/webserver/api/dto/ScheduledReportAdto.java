/*
 * Carries a scheduled report between the model and the API and checks incoming values. create
 * builds the object from a ScheduledReport, computes the next run time, then fills the latest-job
 * fields through updateLatestJob. createStatus goes through ScheduledReport.makeAdto and adds a
 * message. validate checks the schedule days, the old-report limit, the period quantities, the
 * hourly/report-time combination, and that config parses as JSON into ReportConfigAdto.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class ScheduledReportAdto {

    /**
     * Shared Gson instance, used here only to check that config parses.
     */
    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    /**
     * Upper bound for maxOldReports; validate accepts values from 0 to 1000 inclusive.
     */
    private static final int MAX_OLD_REPORTS_MAX = 1000;

    public Long id;
    public Date creationTime;
    public LocalDateTime nextPeriodEnd;
    public Date nextRunTime;
    public String message;
    public String allowedActions;
    public Long latestReportId;
    public Date latestReportRunTime;
    public boolean showDownloadUrl;
    public String name;
    public ReportType type;
    public String config;
    public boolean enabled;
    public TimePeriod frequency;
    public TimePeriod reportPeriod;
    public Integer freqDayOfWeek;
    public Integer freqDayOfMonth;
    //null indicates not set.
    public String autoCopyFilePath;
    public boolean autoCopyEnabled;
    public LocalTime reportTime;
    public int maxOldReports;
    public CustomScheduleNameAdto customSchedule;

    public ScheduledReportAdto() {
    }

    /**
     * The latest-job fields are not set here; create fills them through updateLatestJob right
     * after construction.
     */
    private ScheduledReportAdto(ScheduledReport scheduledReport, LocalTime scheduledTime, ReportJob latestReport, String allowedActions, boolean showDownloadUrl, String fsPath) {
        this.id = scheduledReport.getId();
        this.name = scheduledReport.getName();
        this.type = scheduledReport.getType();
        this.config = scheduledReport.getConfig();
        this.enabled = scheduledReport.isEnabled();
        if (scheduledReport.getCustomReportSchedule() != null) {
            this.customSchedule = new CustomScheduleNameAdto(scheduledReport.getCustomReportSchedule());
        }
        this.frequency = scheduledReport.getFrequency();
        this.reportPeriod = scheduledReport.getReportPeriod();
        this.freqDayOfWeek = scheduledReport.getFreqDayOfWeek();
        this.freqDayOfMonth = scheduledReport.getFreqDayOfMonth();
        this.creationTime = scheduledReport.getCreationTime();
        this.nextPeriodEnd = scheduledReport.getNextPeriodEnd();
        // The computed local date-time is placed in the JVM's default time zone before being
        // converted to a Date. The stored instant therefore depends on that zone.
        this.nextRunTime = Date.from(scheduledReport.calculateJobRunTime(scheduledTime).atZone(ZoneId.systemDefault()).toInstant());
        this.allowedActions = allowedActions;
        this.showDownloadUrl = showDownloadUrl;
        this.autoCopyFilePath = fsPath;
        this.maxOldReports = scheduledReport.getMaxOldReports();
    }

    public static ScheduledReportAdto create(ScheduledReport scheduledReport, LocalTime scheduledTime, ReportJob latestReport, String allowedActions, boolean showDownloadUrl, String fsPath) {

        ScheduledReportAdto scheduledReportAdto = new ScheduledReportAdto(scheduledReport, scheduledTime, latestReport, allowedActions, showDownloadUrl, fsPath);
        scheduledReportAdto.updateLatestJob(latestReport);
        return scheduledReportAdto;

    }

    /**
     * A null job clears both fields. Calling this on an existing object therefore removes stale
     * values as well as setting new ones.
     */
    public void updateLatestJob(ReportJob latestReport) {

        if (latestReport != null) {
            this.latestReportId = latestReport.getId();
            this.latestReportRunTime = latestReport.getCreationTime();
        } else {
            this.latestReportId = null;
            this.latestReportRunTime = null;
        }
    }

    /**
     * Built with showDownloadUrl false and no file path; message is the only field set on top of
     * what makeAdto returns.
     */
    public static ScheduledReportAdto createStatus(ScheduledReport target, ReportJob latestReport, String message, LocalTime scheduledReportTime, String allowedActions) {
        ScheduledReportAdto adto = ScheduledReport.makeAdto(target, latestReport, scheduledReportTime, allowedActions, false, null);
        adto.message = message;
        return adto;
    }

    /**
     * Returns false at the first failed check instead of throwing. frequency and type must be
     * non-null, because their members are read unconditionally. reportPeriod must be non-null
     * whenever the schedule is not custom.
     */
    public boolean validate(boolean creation) {

        // The day checks apply only when creating: weekly needs freqDayOfWeek from 1 to 7, and
        // monthly needs freqDayOfMonth from 1 to 31. For example, a weekly schedule with day 0
        // fails on creation but passes on update.
        if (creation) {
            if (frequency.getPeriod() == TimePeriod.Period.WEEK && (freqDayOfWeek == null || freqDayOfWeek < 1 || freqDayOfWeek > 7)) {
                return false;
            } else if (frequency.getPeriod() == TimePeriod.Period.MONTH && (freqDayOfMonth == null || freqDayOfMonth < 1 || freqDayOfMonth > 31)) {
                return false;
            }
        }
        if (maxOldReports < 0 || maxOldReports > MAX_OLD_REPORTS_MAX) {
            return false;
        }

        // For non-custom schedules, the frequency quantity must be positive. The report-period
        // quantity must be positive exactly when the type has a date range. For example, a type
        // without a date range and a report-period quantity of 1 fails. && binds tighter than ||,
        // so each date-range clause is tested as a pair.
        if (frequency.getPeriod() != TimePeriod.Period.CUSTOM_SCHEDULE && (frequency.getQuantity() <= 0 || type.hasDateRange && reportPeriod.getQuantity() <= 0 || !type.hasDateRange && reportPeriod.getQuantity() > 0)) {
            return false;
        }

        // A date-range report with an hourly report period must not also carry a reportTime.
        if (type.hasDateRange && reportPeriod != null && reportPeriod.getPeriod() == TimePeriod.Period.HOUR && reportTime != null) {
            return false;
        }

        // Only the JSON syntax is checked and the parsed object is discarded. Gson returns null
        // for a null config instead of throwing, so a null config passes this check.
        try {
            GSON.fromJson(config, ReportConfigAdto.class);
        } catch (JsonSyntaxException ex) {
            return false;
        }
        return true;
    }
}
