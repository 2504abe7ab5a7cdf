/*
 * Works out when the review cycle task should next run, re-reading the latest cycle every time
 * Spring asks. A started cycle is timed by its scheduled end, any other by its scheduled start; if
 * that date falls today or earlier in the system zone the task runs a minute from now, otherwise
 * at local midnight on that date, and with no cycle it retries a day later.
 */
package com.albenex.pss.manager.logic.recordingreview.reviewcyclescheduler;

import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

public class RecordingReviewCycleTrigger implements Trigger {
    private final RecordingReviewService recordingReviewService;
    private final Log log;

    RecordingReviewCycleTrigger(RecordingReviewService recordingReviewService, FactoriesConfiguration.LogFactory logFactory) {
        this.recordingReviewService = recordingReviewService;
        this.log = logFactory.create(RecordingReviewCycleTrigger.class);
    }

    @Override
    public Instant nextExecution(TriggerContext triggerContext) {
        ReviewCycle targetCycle = recordingReviewService.getLatestReviewCycle();
        if (targetCycle == null) {
            log.info("No eligible recording review cycle found. Cannot schedule a new cycle.");
            return tryAgainTomorrow();
        }

        // Comparing by local date means a target later today still runs in one minute rather than
        // at its exact time.
        Instant targetDate = targetCycle.getHasBeenStarted()
                ? targetCycle.getScheduledEnd().toInstant()
                : targetCycle.getScheduledStart().toInstant();
        ZoneId zone = ZoneId.systemDefault();
        // For example, with a target date two days ahead the next run is midnight at the start of
        // that day; with a target date yesterday it is one minute after now.
        Instant nextScheduledRun = shouldStartToday(targetDate, zone)
                ? startInOneMinute()
                : startMidnightOnStartDate(targetDate, zone);
        log.info("Next scheduled run for recording review cycle is: %s", nextScheduledRun);
        return nextScheduledRun;
    }


    private Instant tryAgainTomorrow() {
        return DateUtil.getInstant().plusSeconds(24 * 60 * 60);
    }

    private boolean shouldStartToday(Instant targetStartDate, ZoneId systemZone) {
        LocalDate today = LocalDate.ofInstant(DateUtil.getInstant(), systemZone);
        LocalDate startDate = LocalDate.ofInstant(targetStartDate, systemZone);
        return !startDate.isAfter(today);
    }

    private Instant startInOneMinute() {
        return DateUtil.getInstant().plusSeconds(60);
    }

    private Instant startMidnightOnStartDate(Instant targetStartDate, ZoneId systemZone) {
        return LocalDate.ofInstant(targetStartDate, systemZone)
                .atStartOfDay(systemZone)
                .toInstant();
    }
}
