/*
 * Runs read-only queries over scheduled reports and their latest report jobs, each in its own
 * short-lived read-only repository. Finding the next pending scheduled report is serialised on a
 * private lock. That lookup passes the repository both the deadline and a daily period end, which
 * is shifted back a day when the deadline falls before the configured report time of day.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReportRepository;
import com.albenex.pss.manager.repositories.ScheduledReportRepository;

import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ScheduledReportReaderImpl implements ScheduledReportReader {
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final SettingsController settingsController;
    /**
     * Monitor used only by getNextPendingScheduledReportJob; it serialises the callers of this
     * instance alone.
     */
    private final Object scheduledReportLock = new Object();

    public ScheduledReportReaderImpl(EntityRepositoryFactory entityRepositoryFactory,
            SettingsLogic settingsLogic) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        // The settings controller is fetched once here and kept; the report time itself is read
        // from it on each daily-period calculation.
        settingsController = settingsLogic == null ? null : settingsLogic.getSettings();
    }

    @Override
    public ScheduledReport getNextPendingScheduledReportJob(LocalDateTime deadline) {
        /*
         * Lock so that only one caller at a time looks up the next pending scheduled report.
         */
        synchronized (scheduledReportLock) {
            try (ScheduledReportRepository repo = entityRepositoryFactory
                    .createReadOnly(ScheduledReportRepository.class)) {
                return repo.getNextPending(deadline, getDailyEndPeriod(deadline));
            }
        }
    }

    @Override
    public List<ScheduledReport> getAllScheduledReports() {
        try (ScheduledReportRepository repo = entityRepositoryFactory
                .createReadOnly(ScheduledReportRepository.class)) {
            return repo.findAll();
        }
    }

    @Override
    public List<ScheduledReport> getScheduledReportsExcludingIncidentRetention() {
        try (ScheduledReportRepository repo = entityRepositoryFactory
                .createReadOnly(ScheduledReportRepository.class)) {
            // Starts from every report type and removes only INCIDENT_RETENTION, so every other
            // enum constant is queried.
            EnumSet<ReportType> visibleReportTypes = EnumSet.allOf(ReportType.class);
            visibleReportTypes.remove(ReportType.INCIDENT_RETENTION);
            return repo.findAllOfType(visibleReportTypes);
        }
    }

    @Override
    public Map<Long, ReportJob> getLatestReports() {
        try (ReportRepository repo = entityRepositoryFactory.createReadOnly(ReportRepository.class)) {
            return repo.getLatestReportJobsForScheduledReports();
        }
    }

    @Override
    public ReportJob getLatestReportForScheduledReport(ScheduledReport scheduledReport) {
        // Loads the whole map of latest reports and looks up this report's id; a scheduled report
        // with no executed report gets null.
        return getLatestReports().get(scheduledReport.getId());
    }

    /**
     * Gets the 'date' used for the daily report based on the reporting time of day set in the settings
     */
    private LocalDateTime getDailyEndPeriod(LocalDateTime dateTime) {
        // A time equal to the report time counts as not before, so the date is kept. Example: with
        // a report time of 06:00, a deadline at 05:30 gives the previous day at 05:30, while 06:00
        // or 14:00 is returned unchanged.
        if (dateTime.toLocalTime().isBefore(settingsController.getScheduledReportTime())) {
            return dateTime.minusDays(1);
        } else {
            return dateTime;
        }
    }
}
