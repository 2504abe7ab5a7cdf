/*
 * Applies changes to scheduled report jobs through short-lived ScheduledReportRepository sessions,
 * each opened, loaded, saved and closed within one call, and after each save tells the listeners
 * that the job was updated. updateScheduledReport applies an edit from an ADTO, audits it against
 * a JSON round-trip copy and then asks the job scheduler to re-examine pending jobs.
 * updateScheduleReportNextPeriodEnd moves reports onto a replacement custom schedule: it finds the
 * latest end date of the old schedule that has already passed, picks the first new end date after
 * it, and records each edited report's name in the import response. The private date helpers
 * rebuild end dates in the current year and shift them by whole years until a match exists.
 */
package com.albenex.pss.manager.logic.report.action;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.report.ReportJobScheduler;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ScheduledReportRepository;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

@Component
public class ScheduledReportUpdaterImpl implements ScheduledReportUpdater {

    private final EntityRepositoryFactory entityRepositoryFactory;
    private final JsonSerializer jsonSerializer;
    private final AuditLogic auditLogic;
    private final PssServerListenerSet listeners;
    private final ReportJobScheduler reportJobScheduler;
    private final ScheduledReportDeleter scheduledReportDeleter;
    /**
     * Fetched once per batch in updateScheduleReportNextPeriodEnd and used only to format creation
     * times for reports that have no name.
     */
    private final Supplier<UiBundle.Accessor> serverBundleSupplier;

    public ScheduledReportUpdaterImpl(EntityRepositoryFactory entityRepositoryFactory, JsonSerializer jsonSerializer, AuditLogic auditLogic,
            PssServerListenerSet listeners, ReportJobScheduler reportJobScheduler, ScheduledReportDeleter scheduledReportDeleter,
            Supplier<UiBundle.Accessor> serverBundleSupplier) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.jsonSerializer = jsonSerializer;
        this.auditLogic = auditLogic;
        this.listeners = listeners;
        this.reportJobScheduler = reportJobScheduler;
        this.scheduledReportDeleter = scheduledReportDeleter;
        this.serverBundleSupplier = serverBundleSupplier;

    }

    @Override
    public void updateScheduledReport(ScheduledReport report, ScheduledReportAdto adto, AuditSession auditSession) {
        try (ScheduledReportRepository repo = entityRepositoryFactory.create(ScheduledReportRepository.class)) {
            // Loads the repository's own instance of the report, so the edits below are tracked
            // and written by saveChanges.
            ScheduledReport scheduledReport = repo.get(report);
            // A serialize/deserialize round trip captures the state before the edit, which
            // auditDifference then compares with the edited entity.
            ScheduledReport copyScheduledReport = jsonSerializer.deserialize(jsonSerializer.serialize(scheduledReport), ScheduledReport.class);
            // Read before updateFromAdto overwrites it; it is the baseline for the shrink check
            // below.
            int oldMaxReports = scheduledReport.getMaxOldReports();
            scheduledReport.updateFromAdto(adto);
            auditLogic.auditDifference(copyScheduledReport, scheduledReport, auditSession, AuditEntry.EventType.SCHEDULED_REPORT_UPDATE);
            // Old reports are only pruned when maxOldReports shrinks. The deletion is deferred to
            // onSaveChanges so it runs only once the new limit has been saved.
            if (oldMaxReports > adto.maxOldReports) {
                repo.onSaveChanges(() -> {
                    scheduledReportDeleter.deleteOldReports(scheduledReport);
                });
            }
            repo.saveChanges();
            // Fired after saveChanges, and followed by the scheduler check, so both work from the
            // saved settings.
            listeners.fireScheduledReportJobUpdated(scheduledReport);
            reportJobScheduler.checkForPendingScheduledJobs();
        }
    }

    @Override
    public void updateScheduleReportNextPeriodEnd(List<ScheduledReport> scheduledReports, CustomReportSchedule newCustomReportSchedule,
            CustomScheduleImportResponseAdto response) {
        UiBundle.Accessor serverBundle = serverBundleSupplier.get();
        for (ScheduledReport scheduledReport : scheduledReports) {
            // Both lists are built fresh for each report because the helpers below shift and
            // overwrite the lists they are given.
            List<LocalDate> scheduledDates = getLocalDatesFromCustomDatePairs(
                scheduledReport.getCustomReportSchedule().getCustomReportConfiguration().getDatePairs());
            List<LocalDate> adtoDates = getLocalDatesFromCustomDatePairs(newCustomReportSchedule.getCustomReportConfiguration().getDatePairs());
            // Latest old-schedule end date strictly before today, treated as the last completed
            // period.
            LocalDate lastRunCustomSchedule = getScheduledReportsLastRunDate(scheduledDates);
            // First new end date after that point, plus one day; a last end at the end of
            // September with new ends at the ends of March and December of the same year gives the
            // first of January that follows.
            LocalDate nextPeriodEndForNewAdto = getCustomScheduleAdtoNextRunnableReport(lastRunCustomSchedule, adtoDates);
            try (ScheduledReportRepository repo = entityRepositoryFactory.create(ScheduledReportRepository.class)) {
                scheduledReport = repo.get(scheduledReport);
                // The report keeps its own time of day; only the date comes from the new schedule.
                scheduledReport.setNextPeriodEnd(LocalDateTime.of(nextPeriodEndForNewAdto, scheduledReport.getReportTime()));
                repo.saveChanges();
                listeners.fireScheduledReportJobUpdated(scheduledReport);
                String scheduleName = scheduledReport.getName();
                // Unnamed reports appear in the response under a generated name built from the
                // report type's short name and its creation time as formatted by the server
                // bundle.
                if (StringUtil.isEmpty(scheduleName)) {
                    scheduleName = "Scheduled " + scheduledReport.getType().shortName + " Report - "
                        + serverBundle.formatLongDateTimeSecs(scheduledReport.getCreationTime());
                }
                response.edited.add(new CustomScheduleImportResponseScheduleAdto(scheduleName));
            }
        }
    }

    /**
     * Recomputes the stored next period end on a freshly loaded instance; the flag chooses
     * calculateNextRunnablePeriodEnd over calculateNextPeriodEnd.
     */
    @Override
    public void updateScheduledReportNextPeriodEnd(ScheduledReport scheduledReport, boolean shouldUseNextRunnablePeriodEnd) {
        try (ScheduledReportRepository repo = entityRepositoryFactory.create(ScheduledReportRepository.class)) {
            scheduledReport = repo.get(scheduledReport);
            LocalDateTime nextPeriodEnd;
            if (shouldUseNextRunnablePeriodEnd) {
                nextPeriodEnd = scheduledReport.calculateNextRunnablePeriodEnd();
            } else {
                nextPeriodEnd = scheduledReport.calculateNextPeriodEnd();
            }
            scheduledReport.setNextPeriodEnd(nextPeriodEnd);
            repo.saveChanges();
        }
        // Runs after the repository is closed, and receives the reloaded instance because the
        // parameter was reassigned above.
        listeners.fireScheduledReportJobUpdated(scheduledReport);
    }

    /**
     * Returns the day after the earliest date in adtoDates that is strictly after lastRun. When no
     * date qualifies, every date moves one year forward and the search repeats, so a last run at
     * the end of December with new ends at the ends of March and June of that year yields the
     * first of April of the next year. The list passed in is rewritten in place with the shifted
     * dates.
     */
    private LocalDate getCustomScheduleAdtoNextRunnableReport(LocalDate lastRun, List<LocalDate> adtoDates) {
        LocalDate nextPeriod = null;
        while (nextPeriod == null) {
            for (LocalDate adtoDate : adtoDates) {
                if (nextPeriod == null && adtoDate.isAfter(lastRun)) {
                    nextPeriod = adtoDate;
                }
                // Keeps the earliest qualifying date: the check above sets the first match, and
                // only strictly earlier qualifying dates replace it.
                if (nextPeriod != null && adtoDate.isAfter(lastRun) && adtoDate.isBefore(nextPeriod)) {
                    nextPeriod = adtoDate;
                }

            }
            List<LocalDate> newDates = new ArrayList<LocalDate>();
            for (LocalDate date : adtoDates) {
                LocalDate newDate = date.plusYears(1);
                newDates.add(newDate);
            }
            adtoDates.clear();
            adtoDates.addAll(newDates);
        }
        return nextPeriod.plusDays(1);

    }

    /**
     * Returns the latest end date strictly before today, that is, one whose next day is not after
     * today. If none qualifies, populateNewDates moves the future dates back one year and the
     * search repeats; with today in mid-February and ends at the ends of March and September, both
     * move to the previous year and the end of September of that year is returned. It overwrites
     * the list it is given.
     */
    private LocalDate getScheduledReportsLastRunDate(List<LocalDate> endDates) {
        LocalDate now = DateUtil.getToday();
        LocalDate lastRunnable = null;
        while (lastRunnable == null) {
            for (LocalDate endDate : endDates) {
                if (lastRunnable == null && !endDate.plusDays(1).isAfter(now)) {
                    lastRunnable = endDate;
                }
                // Equal or later qualifying dates replace the current pick, so the latest one
                // wins.
                if (lastRunnable != null && !endDate.plusDays(1).isAfter(now)
                    && !endDate.isBefore(lastRunnable)) {
                    lastRunnable = endDate;
                }

            }
            List<LocalDate> newDates = new ArrayList<LocalDate>();

            populateNewDates(newDates, endDates, now);

            endDates.clear();
            endDates.addAll(newDates);
        }
        return lastRunnable;
    }

    /**
     * Only dates after today step back a year; a date on or before today is kept as it is.
     */
    private void populateNewDates(List<LocalDate> newDates, List<LocalDate> endDates, LocalDate now) {
        for (LocalDate date : endDates) {
            LocalDate prevDate = date;
            if (date.isAfter(now)) {
                prevDate = date.minusYears(1);
            }
            newDates.add(prevDate);
        }
    }

    /**
     * Each date is placed in the current year using only the pair's end month and day; an end of
     * 29 February in a non-leap year makes LocalDate.of throw DateTimeException.
     */
    private List<LocalDate> getLocalDatesFromCustomDatePairs(List<CustomScheduleDatePair> datePairs) {
        List<LocalDate> datePairLocalDates = new ArrayList<LocalDate>();
        datePairs.forEach(datePair -> {
            datePairLocalDates
                .add(LocalDate.of(DateUtil.getLocalDate().getYear(), datePair.getEndMonth(), datePair.getEndDay()));
        });
        return datePairLocalDates;
    }
}
