/*
 * Blocks one consumer thread until a ScheduledReport is due, and lets other threads wake it early
 * or stop it. Under this object's monitor, waitForNextPendingScheduledReportJob asks
 * ScheduledReportReader for a pending job. If there is none, it waits until the next five-minute
 * boundary or the configured daily report time, whichever comes first.
 * checkForPendingScheduledJobs and shutdown both notify that monitor, and shutdown also clears the
 * active flag so the loop returns null. Before a found job is returned, any of its period ends
 * that have already passed are advanced and the new value is saved.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.logic.report.action.ScheduledReportReader;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ScheduledReportRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

@Component
public class ReportJobScheduler {
    /**
     * Starts false and is set true in the constructor; once shutdown clears it, the wait loop
     * exits and no further lookups happen.
     */
    private final AtomicBoolean active = new AtomicBoolean(false);
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final Log log;
    private final ScheduledReportReader scheduledReportReader;
    private final SettingsController settingsController;

    public ReportJobScheduler(EntityRepositoryFactory entityRepositoryFactory, FactoriesConfiguration.LogFactory logFactory, ScheduledReportReader scheduledReportReader, SettingsController settingsController) {
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.log = logFactory.create(ReportJobScheduler.class);
        this.scheduledReportReader = scheduledReportReader;
        this.settingsController = settingsController;
        this.active.set(true);
    }

    public ScheduledReport waitForNextPendingScheduledReportJob() throws InterruptedException {
        // wait for the next pending ScheduledReport
        // use a synchronized lock while calculating how long until the next pending ScheduledReport is due
        // if none, then wait for a period of time
        // if lower than this period, then wait for until the ScheduledReport is due.
        ScheduledReport scheduledReport = null;
        while (active.get() && scheduledReport == null) {
            LocalDateTime ldtNow = DateUtil.getLocalDateTime();
            // The lookup and the wait share one hold of the monitor. A notify from
            // checkForPendingScheduledJobs issued after the lookup therefore cannot arrive before
            // wait starts and be lost.
            synchronized (this) {
                scheduledReport = getNextPendingScheduledReportJob(ldtNow);
                if (scheduledReport == null) {
                    // Seconds until the settings time today, wrapping to tomorrow when it has
                    // already passed: at 23:00 with a 02:00 setting, 7200 - 82800 + 86400 = 10800.
                    long timeUntilSettingsSchedule = ((long) settingsController.getScheduledReportTime().toSecondOfDay()) - ldtNow.toLocalTime().toSecondOfDay();
                    if (timeUntilSettingsSchedule < 0) {
                        timeUntilSettingsSchedule += 24 * 3600;
                    }
                    // The extra second makes the wake land just after the boundary rather than on
                    // it, so a zero gap still waits one second.
                    long secondsToWait = Math.min(getSecondsToNextMinuteBoundary(ldtNow, 5), timeUntilSettingsSchedule) + 1;
                    wait(secondsToWait * 1000L);
                }
            }
            if (scheduledReport != null) {
                int reportsSkipped = 0;
                //check how many reports this might have missed
                while (!scheduledReport.calculateJobRunTime(scheduledReport.calculateNextPeriodEnd(), settingsController.getScheduledReportTime()).isAfter(ldtNow)) {
                    reportsSkipped++;
                    scheduledReport.setNextPeriodEnd(scheduledReport.calculateNextPeriodEnd());
                }
                if (reportsSkipped > 0) {
                    // Only the period end is written back, through a fresh repository, so the
                    // stored row matches the in-memory job being returned.
                    setNextPeriodEnd(scheduledReport.getId(), scheduledReport.getNextPeriodEnd());
                    log.info(reportsSkipped + " reports skipped");
                }
            }
        }
        return scheduledReport;
    }

    private ScheduledReport getNextPendingScheduledReportJob(LocalDateTime ldtNow) {
        if (isShutdown()) {
            log.info("Shutting down - no more scheduled report jobs");
            return null;
        }
        return scheduledReportReader.getNextPendingScheduledReportJob(ldtNow);
    }

    /**
     * For example, at 10:07:30 with interval 5, (7/5)*5+5 = 10, so the boundary is 10:10:00 and
     * the result is 150. At minute 55 the sum is 60, and plusMinutes rolls over to the next hour.
     */
    public static long getSecondsToNextMinuteBoundary(LocalDateTime now, int intervalMins) {
        assert 60 % intervalMins == 0 : "intervalInMinutes must divide exactly into 60";
        int nextBoundaryMinutes = (now.getMinute() / intervalMins) * intervalMins + intervalMins;
        LocalDateTime nextBoundary = now.withMinute(0).withSecond(0).plusMinutes(nextBoundaryMinutes);
        return Duration.between(now, nextBoundary).getSeconds();
    }

    public synchronized void checkForPendingScheduledJobs() {
        notify();
    }

    private void setNextPeriodEnd(Long id, LocalDateTime nextPeriodEnd) {
        try (ScheduledReportRepository repo = entityRepositoryFactory.create(ScheduledReportRepository.class)) {
            ScheduledReport scheduledReport = repo.getById(id);
            scheduledReport.setNextPeriodEnd(nextPeriodEnd);
            repo.saveChanges();
        }
    }

    @PreDestroy
    public synchronized void shutdown() {
        active.set(false);
        notify();
    }

    public boolean isShutdown(){
        return !active.get();
    }

}
