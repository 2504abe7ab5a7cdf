package com.albenex.pss.manager.logic.report;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.report.action.ReportDeleter;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.CustomScheduleDatePair;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.reports.auditentries.AuditEntriesReportProvider;
import com.albenex.pss.manager.util.JsonSerializer;
import com.albenex.pss.manager.webserver.api.dto.AuditEntryReportConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomScheduleImportResponseScheduleAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class ScheduledReportLogic extends BaseLogic {
    public static final int MAX_OLD_REPORTS_MAX = 1000;

    private static final Log LOG = Log.makeLog();

    private final Object scheduledReportLock = new Object();

    private ScheduledReportThread scheduledReportThread;
    private ReportJobScheduler reportJobScheduler;

    public ScheduledReportLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        this.reportJobScheduler = logic.dependencyResolver().getInstanceOf(ReportJobScheduler.class);
        this.scheduledReportThread = logic.dependencyResolver().getInstanceOf(ScheduledReportThread.class);
    }

    public void logicInitComplete() {
        // The thread starts only after all logic has initialised, so jobs never run against
        // half-initialised logic.
        if (this.scheduledReportThread != null) {
            this.scheduledReportThread.start();
        }
    }

    @Override
    public void shutdown() {
        // The scheduler is stopped before the thread, so no new jobs are handed over while the
        // thread winds down.
        if (reportJobScheduler != null) {
            reportJobScheduler.shutdown();
        }

        if (scheduledReportThread != null) {
            // Interrupts the thread and then waits for it, so shutdown returns only once the
            // thread has ended.
            scheduledReportThread.interrupt();

            try {
                scheduledReportThread.join();
            } catch (InterruptedException e) {
                LOG.error(e, "Failed to shut down scheduled report thread");
            }
        }
    }

    /**
     * Adds a ScheduledReport job to the db and then checks for pending jobs.
     *
     * @param scheduledReport    The ScheduledReport to add.
     * @param auditSession       The AuditSession.
     */
    public void addScheduledReportJob(ScheduledReport scheduledReport, AuditSession auditSession) {
        // Fails before any database work when no report is given.
        if (scheduledReport == null) {
            throw new IllegalArgumentException("scheduledReport is null");
        }

        addScheduledReportToDbAndAudit(scheduledReport, auditSession);
        // Runs after the database add, so the new report is visible to the pending-job check.
        reportJobScheduler.checkForPendingScheduledJobs();
        listeners.fireScheduledReportJobAdded(scheduledReport);
    }

    /**
     * Fires the event that a Scheduled Report was updated.
     *
     * @param scheduledReport The ScheduledReport.
     */
    public void fireScheduleReportJobUpdateListener(ScheduledReport scheduledReport) {
        listeners.fireScheduledReportJobUpdated(scheduledReport);
    }

    public void checkScheduledReportsForPendingJobs() {
        reportJobScheduler.checkForPendingScheduledJobs();
    }

    /**
     * Updates the nextPeriodEnd for the given ScheduledReport.
     *
     * @param scheduledReport The ScheduledReport to update.
     * @param nextRunnablePeriod If the next runnable period is being looked for.
     */
    public void updateScheduledReportNextPeriodEnd(ScheduledReport scheduledReport, boolean nextRunnablePeriod) {
        try (PssHibernateThreadContext context = logic.getContext()) {
            // Reloads the report in this context so the change is tracked and committed. Listeners
            // then receive the reloaded instance.
            scheduledReport = context.db.scheduledReports.get(scheduledReport);
            LocalDateTime nextPeriodEnd;

            if (nextRunnablePeriod) {
                nextPeriodEnd = scheduledReport.calculateNextRunnablePeriodEnd();
            } else {
                nextPeriodEnd = scheduledReport.calculateNextPeriodEnd();
            }

            scheduledReport.setNextPeriodEnd(nextPeriodEnd);
            context.commit();
        }

        listeners.fireScheduledReportJobUpdated(scheduledReport);
    }

    private void addScheduledReportToDbAndAudit(ScheduledReport scheduledReport, AuditSession auditSession) {
        try (PssHibernateThreadContext context = logic.getContext()) {
            context.db.scheduledReports.add(scheduledReport);
            AuditTemplateType templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE;
            var args = new ArrayList<>();

            // Only audit-entry reports record their filter text in the audit. Others use the plain
            // create template with no arguments.
            if (scheduledReport.getType() == ReportType.AUDIT_ENTRIES) {
                DependencyResolver dependencyResolver = logic.dependencyResolver();
                JsonSerializer jsonSerializer = dependencyResolver.getInstanceOf(JsonSerializer.class);
                AuditEntryReportConfigAdto config = jsonSerializer.deserialize(
                    scheduledReport.getConfig(),
                    AuditEntryReportConfigAdto.class
                );

                AuditEntriesReportProvider auditEntriesReportProvider = dependencyResolver.getInstanceOf(AuditEntriesReportProvider.class);
                AuditEntryFilter.Builder builder = auditEntriesReportProvider.getFilterBuilder(config);

                String filterText = builder.createAuditString();

                // An empty filter string chooses the no-filter template. Otherwise the text is the
                // single template argument.
                if (StringUtil.isEmpty(filterText)) {
                    templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE_NO_FILTER;
                } else {
                    templateType = AuditTemplateType.SCHEDULED_REPORT_CREATE_FILTERS;
                    args.add(filterText);
                }

            }

            logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                templateType,
                args.toArray()
            );
            context.commit();
        }
    }

    public ScheduledReport getNextPendingScheduledReportJob(LocalDateTime ldtNow) {
        // Serialises fetching of the next pending job, and the shutdown check, across callers.
        synchronized (scheduledReportLock) {
            // Returns null once shutdown has begun, so callers stop picking up jobs.
            if (logic.isShuttingDown()) {
                LOG.info("Shutting down - no more scheduled report jobs");
                return null;
            }

            try (PssHibernateThreadContext context = this.getReadOnlyContext()) {
                return context.db.scheduledReports.getNextPending(ldtNow, getDailyEndPeriod(ldtNow));
            }
        }
    }

    private LocalDateTime getDailyEndPeriod(LocalDateTime dateTime) {
        // Before the configured daily report time, the daily period end is moved back one day.
        // Example: with a report time of 06:00, at 05:00 on 10 July this returns 05:00 on 9 July;
        // at 07:00 it returns the time unchanged.
        if (dateTime.toLocalTime().isBefore(logic.getSettings().getScheduledReportTime())) {
            return dateTime.minusDays(1);
        }
        return dateTime;
    }


    public void setNextPeriodEnd(Long id, LocalDateTime nextPeriodEnd) {
        try (PssHibernateThreadContext context = this.getContext()) {
            ScheduledReport sr = context.db.scheduledReports.getById(id);
            sr.setNextPeriodEnd(nextPeriodEnd);
            context.commit();
        }
    }

    public List<ScheduledReport> getAllScheduledReports() {
        try (PssHibernateThreadContext context = this.getReadOnlyContext()) {
            return context.db.scheduledReports.findAll();
        }
    }

    public List<ScheduledReport> getVisibleScheduledReports() {
        try (PssHibernateThreadContext context = this.getReadOnlyContext()) {
            EnumSet<ReportType> visibleReportTypes = EnumSet.allOf(ReportType.class);
            // Incident-retention reports are hidden from this list. getAllScheduledReports still
            // includes them.
            visibleReportTypes.remove(ReportType.INCIDENT_RETENTION);
            return context.db.scheduledReports.findAllOfType(visibleReportTypes);
        }
    }

    /**
     * @param scheduledReport   The ScheduledReport to delete reports from.
     * @param auditSession      The AuditSession
     */
    public void deleteScheduledReport(ScheduledReport scheduledReport, AuditSession auditSession) {
        try (PssHibernateThreadContext context = this.getOuterContext()) {
            // Reloads the report in this outer context. Its attached jobs are deleted and deletion
            // time is set in one commit.
            scheduledReport = context.db.scheduledReports.get(scheduledReport);
            List<ReportJob> attachedReports = context.db.reportJobs.getForScheduledReport(scheduledReport);
            // The report is marked with a deletion time rather than removed.
            scheduledReport.setDeletionTime(new Date());

            DependencyResolver dependencyResolver = logic.dependencyResolver();
            ReportDeleter reportDeleter = dependencyResolver.getInstanceOf(ReportDeleter.class);
            reportDeleter.deleteReportJobs(attachedReports, auditSession);

            logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                AuditTemplateType.SCHEDULED_REPORT_DELETE
            );
            context.commit();

            // Listeners are fired only after the commit succeeds.
            listeners.fireScheduledReportJobDeleted(scheduledReport);
        }
    }

    public void updateScheduledReport(ScheduledReport report, ScheduledReportAdto adto, AuditSession auditSession) {
        try (PssHibernateThreadContext context = this.getContext()) {
            ScheduledReport scheduledReport = context.db.scheduledReports.get(report);

            JsonSerializer jsonSerializer = logic.dependencyResolver().getInstanceOf(JsonSerializer.class);
            // A serialise-then-deserialise copy keeps the pre-update state, so the audit can
            // record what changed.
            ScheduledReport copyScheduledReport = jsonSerializer.deserialize(
                jsonSerializer.serialize(scheduledReport),
                ScheduledReport.class
            );

            // The old maximum is read before updateFromAdto overwrites it.
            int oldMaxReports = scheduledReport.getMaxOldReports();
            scheduledReport.updateFromAdto(adto);
            logic.auditLogic().auditDifference(
                copyScheduledReport,
                scheduledReport,
                auditSession,
                AuditEntry.EventType.SCHEDULED_REPORT_UPDATE
            );
            // Old reports are only purged when the retained count shrinks. The purge runs after
            // commit, so it sees the new maximum.
            if (oldMaxReports > adto.maxOldReports) {
                context.onCommit(() -> deleteOldReports(scheduledReport));
            }

            context.commit();

            // Listeners and the scheduler are notified only after commit, so they see the saved
            // state.
            listeners.fireScheduledReportJobUpdated(scheduledReport);
            reportJobScheduler.checkForPendingScheduledJobs();
        }
    }

    /**
     * Get the latest ReportJob for every ScheduledReport.
     *
     * @return A map of ScheduledReport ID to the latest ReportJob.
     */
    public Map<Long, ReportJob> getLatestReports() {
        try (PssHibernateThreadContext context = this.getReadOnlyContext()) {
            return context.db.reportJobs.getLatestReportJobsForScheduledReports();
        }
    }

    public ReportJob getLatestReportForScheduledReport(ScheduledReport scheduledReport) {
        // Builds the map for every scheduled report and then takes one entry. The result is null
        // when this report has no jobs.
        return getLatestReports().get(scheduledReport.getId());
    }

    /**
     * Method that will update all matched {@code scheduledReports} in order to run from the
     * next eligible date. Meaning, if the schedules have been run once, they will run on the next
     * scheduled date and if they haven't been run, at the start of the scheduled date.
     *
     * @param scheduledReports                  The list of scheduled reports to update.
     * @param newCustomReportSchedule           The new reporting schedule that the report will have.
     * @param customScheduleImportResponse      The import response; the names of the edited schedules are added to it.
     */
    public void updateScheduleReportNextPeriodEnd(List<ScheduledReport> scheduledReports,
                                                  CustomReportSchedule newCustomReportSchedule,
                                                  CustomScheduleImportResponseAdto customScheduleImportResponse) {
        UiBundle.Accessor serverBundle = logic.getServerBundle();

        for (ScheduledReport scheduledReport: scheduledReports) {
            List<LocalDate> scheduledDates = getLocalDatesFromCustomDatePairs(scheduledReport.getCustomReportSchedule()
                .getCustomReportConfiguration()
                .getDatePairs());

            List<LocalDate> adtoDates = getLocalDatesFromCustomDatePairs(newCustomReportSchedule
                .getCustomReportConfiguration()
                .getDatePairs());

            // The last run date comes from the report's old schedule. The next date then comes
            // from the new schedule's dates after it, so switching schedules neither repeats nor
            // skips a period.
            LocalDate lastRunCustomSchedule = getScheduledReportsLastRunDate(scheduledDates);
            LocalDate nextPeriodEndForNewAdto = getCustomScheduleAdtoNextRunnableReport(lastRunCustomSchedule, adtoDates);

            try (PssHibernateThreadContext context = logic.getContext()) {
                // nextPeriodEnd combines the chosen date with the report's own time of day.
                scheduledReport.setNextPeriodEnd(LocalDateTime.of(nextPeriodEndForNewAdto, scheduledReport.getReportTime()));
                this.fireScheduleReportJobUpdateListener(scheduledReport);
                context.commit();

                String scheduleName = scheduledReport.getName();

                if (StringUtil.isEmpty(scheduleName)) {
                    // Unnamed schedules are listed in the import response under a name built from
                    // the type and creation time.
                    scheduleName = "Scheduled " + scheduledReport.getType().shortName + " Report - " +
                        serverBundle.formatLongDateTimeSecs(scheduledReport.getCreationTime());
                }

                customScheduleImportResponse.edited.add(new CustomScheduleImportResponseScheduleAdto(scheduleName));
            }
        }
    }

    /**
     * Given the {@code adtoDates} and previous schedules last run date both passed as
     * arguments, this method will return the closest next date that the report will run.
     *
     * @param lastRun           The last run day that the schedule ran.
     * @param adtoDates         The days on the edited schedule (saved in an array for iterating).
     * @return                  The next date that the report will run.
     */
    public LocalDate getCustomScheduleAdtoNextRunnableReport(LocalDate lastRun, List<LocalDate> adtoDates) {
        LocalDate nextPeriod = null;

        // Loops until some schedule date falls strictly after lastRun, shifting every date forward
        // a year on each pass. The adtoDates list passed in is changed by this. An empty list
        // never ends the loop.
        while (nextPeriod == null) {
            for (LocalDate adtoDate : adtoDates) {
                if ((nextPeriod == null) && (adtoDate.isAfter(lastRun))) {
                    nextPeriod = adtoDate;
                }

                // Keeps the earliest date after lastRun. Example: lastRun 10 July with dates 5
                // July and 1 Sept gives 1 Sept on the first pass. With only 5 July, the second
                // pass sees 5 July next year.
                if ((nextPeriod != null) && (adtoDate.isAfter(lastRun) && adtoDate.isBefore(nextPeriod))) {
                    nextPeriod = adtoDate;
                }
            }

            /*
             * The below code adds one year to every object in the dates array
             * as the logic for this method will iterate the array in order to
             * find the next appropriate date in the schedule
             */
            List<LocalDate> newDates = new ArrayList<>();

            for (LocalDate date : adtoDates) {
                LocalDate newDate = date.plusYears(1);
                newDates.add(newDate);
            }

            adtoDates.clear();
            adtoDates.addAll(newDates);
        }

        /*
         *  If the next period which is being returned is added to this function,
         *  the next period is used as the start date of a report.
         *
         *  This means that, if we get a date back of today, given the
         *  example pair 5 July-5 July, the current day would be the end of the report
         *  which is not accurate so add one day to it
         */
        return nextPeriod.plusDays(1);
    }

    /**
     * Loops through all end dates and compares with current date, returning the most
     * recently finished report date.
     * This date is returned as the last run date.
     * <p>
     * If today is 10 July and the pair is 5 July-5 July, this would return 5 July.
     * <p>
     * If today is 1 Aug and the pair is 25 July-25 July, this would return 25 July.
     * <p>
     * If today is 29 Mar and the pair is 28 Feb-28 Feb, this would return 28 Feb.
     *
     * @param endDates  The date pair end dates.
     * @return          The most recent date.
     */
    public LocalDate getScheduledReportsLastRunDate(List<LocalDate> endDates) {
        LocalDate now = DateUtil.getToday();
        LocalDate lastRunnable = null;

        // Loops until some end date has passed, moving future dates back a year on each pass. The
        // endDates list passed in is changed by this. An empty list never ends the loop.
        while (lastRunnable == null) {

            for (LocalDate endDate : endDates) {
                // An end date counts as passed once the day after it is not after today. With
                // today 6 July, an end date of 5 July qualifies.
                if ((lastRunnable == null) && !(endDate.plusDays(1).isAfter(now))) {
                    lastRunnable = endDate;
                }

                /* Changing to the current date we are iterating over as it is later and hasn't passed. */
                if ((lastRunnable != null) && !(endDate.plusDays(1).isAfter(now)) && endDate.isAfter(lastRunnable)) {
                    lastRunnable = endDate;
                }
            }

            List<LocalDate> newDates = new ArrayList<>();
            // Only dates after today move back a year, so a second pass always finds a passed date
            // when the list is not empty.
            populateNewDates(newDates, endDates, now);

            endDates.clear();
            endDates.addAll(newDates);
        }

        return lastRunnable;
    }

    /**
     * Adds each end date to {@code newDates}, moved to the previous year if it is after now,
     * i.e. a date pair has an end date of 10 july, if
     * now is 9 july it is changed to the previous year, if now is 11 july it keeps the year.
     *
     * @param newDates  The new dates (with a changed year).
     * @param endDates  The previous date list with now changed dates.
     * @param now       Todays date.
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
     * Changes each datePair in the ScheduledReports current CustomReportConfiguration to
     * hold it as a LocalDate.
     * <p>
     * Pairs are based on the current year, this is used for comparison purposes later.
     *
     * @param datePairs The date pairs.
     * @return          A list of LocalDate
     */
    public List<LocalDate> getLocalDatesFromCustomDatePairs(List<CustomScheduleDatePair> datePairs) {
        List<LocalDate> datePairLocalDates = new ArrayList<>();

        /*
         * Setting year onto datePairs as stored date-only
         */
        datePairs.forEach(datePair -> datePairLocalDates.add(
            LocalDate.of(DateUtil.getLocalDate().getYear(), datePair.getEndMonth(), datePair.getEndDay())
        ));

        return datePairLocalDates;
    }

    /**
     * Count the scheduled report jobs, and delete old ones that are surplus to the
     * maximum number.
     * <p>
     * Limits the size of each transaction by deleting (at most) 20 jobs per-time.
     *
     * @param scheduledReport The ScheduledReport to purge reports for.
     */
    public void deleteOldReports(ScheduledReport scheduledReport) {
        deleteOldReports(scheduledReport, scheduledReport.getMaxOldReports(), getLogic());
    }

    /**
     * Delete old reports if there are too many for the ScheduledReport.
     *
     * @param scheduledReport  Check {@code scheduledReport} for surplus reports.
     * @param retain The maximum number of jobs to retain, any surplus will be deleted.
     * @return The number of deleted reports.
     */
    public static int deleteOldReports(ScheduledReport scheduledReport, int retain, Logic logic) {
        // Each batch reads at most 20 jobs in a read-only context and deletes them outside it,
        // which keeps each transaction small.
        int deleteBatchSize = 20;
        int nDeleted = 0;

        // Repeats until the purge query returns nothing. The result is the total deleted, for
        // example 45 surplus jobs with a batch of 20 gives 20, 20, 5 and a return of 45.
        while (true) {
            List<ReportJob> deletables;
            try (PssHibernateThreadContext context = logic.getReadOnlyContext()) {
                deletables = context.db.reportJobs.getForScheduledReportPurge(scheduledReport, retain, deleteBatchSize);
                if (deletables.isEmpty()) {
                    return nDeleted;
                }
            }

            LOG.info("Clearing %s old reports from ScheduledReport '%s'", deletables.size(), scheduledReport.getName());

            DependencyResolver dependencyResolver = logic.dependencyResolver();
            ReportDeleter reportDeleter = dependencyResolver.getInstanceOf(ReportDeleter.class);
            // These deletions are audited under the system session, not a user's.
            reportDeleter.deleteReportJobs(deletables, AuditSession.SYSTEM);
            nDeleted += deletables.size();
        }
    }
}
