/*
 * Keeps one Spring trigger task that starts recording review cycles, but only on database core
 * nodes. Spring calls configureTasks at startup, which stores the registrar and schedules the
 * task; onReviewCycleConfigUpdated reschedules it after the config changes. The registrar and
 * current task are shared state guarded by synchronized methods, and any existing task is
 * cancelled before a new one is registered so at most one runs. Each run closes out or picks up
 * the latest cycle, saves the next one if needed and hands it to the starter service, after which
 * the trigger decides when to run again.
 */
package com.albenex.pss.manager.logic.recordingreview.reviewcyclescheduler;

import com.albenex.pss.manager.db.dao.ReviewCycleDao;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.logic.recordingreview.RecordingReviewCycleStarterService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewAuditService;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewCycleDateHelper;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleAdto;
import com.albenex.pss.manager.logic.recordingreview.sharedservices.RecordingReviewService;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.recordingreview.CycleStatus;
import com.albenex.pss.manager.model.recordingreview.RecordingReviewCycleConfig;
import com.albenex.pss.manager.model.recordingreview.ReviewCycle;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.ReviewCycleRepository;
import com.albenex.pss.spring.FactoriesConfiguration;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.scheduling.config.TriggerTask;
import org.springframework.stereotype.Component;

/**
 * Scheduler and helpers for recording review config.
 */
@Component
public class RecordingReviewCycleScheduler implements SchedulingConfigurer {
    @Qualifier("recordingReviewCycleTaskScheduler")
    private final ScheduledExecutorService recordingReviewCycleTaskScheduler;
    private final RecordingReviewCycleStarterService recordingReviewCycleStarterService;
    private final RecordingReviewService recordingReviewService;
    private final RecordingReviewCycleDateHelper recordingReviewCycleDateHelper;
    private final RecordingReviewAuditService recordingReviewAuditService;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final SettingsController settingsController;
    /**
     * Read once from GridLogic in the constructor; when false, configureTasks never stores a
     * registrar, so this node never schedules the task.
     */
    private final boolean isDbCore;
    /**
     * Kept so each new trigger can create its own log.
     */
    private final FactoriesConfiguration.LogFactory logFactory;
    private final Log log;
    /**
     * Set only by configureTasks; null until then, and scheduling attempts made before it are
     * logged and skipped.
     */
    private ScheduledTaskRegistrar taskRegistrar;
    /**
     * The task currently registered, or null when none is; replaced or cleared only from
     * synchronized methods.
     */
    private ScheduledTask scheduledTask;

    public RecordingReviewCycleScheduler(ScheduledExecutorService recordingReviewCycleTaskScheduler,
                                         RecordingReviewCycleStarterService recordingReviewCycleStarterService,
                                         RecordingReviewService recordingReviewService,
                                         RecordingReviewCycleDateHelper recordingReviewCycleDateHelper,
                                         RecordingReviewAuditService recordingReviewAuditService,
                                         EntityRepositoryFactory entityRepositoryFactory,
                                         GridLogic gridLogic,
                                         SettingsController settingsController,
                                         FactoriesConfiguration.LogFactory logFactory) {
        this.recordingReviewCycleTaskScheduler = recordingReviewCycleTaskScheduler;
        this.recordingReviewCycleStarterService = recordingReviewCycleStarterService;
        this.recordingReviewService = recordingReviewService;
        this.recordingReviewCycleDateHelper = recordingReviewCycleDateHelper;
        this.recordingReviewAuditService = recordingReviewAuditService;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.settingsController = settingsController;
        this.isDbCore = gridLogic.isDbCore();
        this.logFactory = logFactory;
        this.log = logFactory.create(RecordingReviewCycleScheduler.class);
    }

    /**
     * Make sure that there's a scheduled task running to execute the next
     * review cycle.  The configuration has changed.
     */
    public void onReviewCycleConfigUpdated() {
        // Reads the config again, so disabling the feature cancels the running task and enabling
        // it registers a fresh one with a new trigger.
        tryScheduleTask();
    }


    /**
     * Developer page: stores a not-started cycle with the given start and end times (when both are
     * given) and schedules the task again, so the trigger takes the new latest cycle into account.
     */
    public void scheduleNewRecordingReviewCycleDev(RecordingReviewCycleAdto data) {
        if (data != null && data.startTimestamp != null && data.endTimestamp != null) {
            try (ReviewCycleRepository repo = entityRepositoryFactory.create(ReviewCycleRepository.class)) {
                ReviewCycle cycle = new ReviewCycle(data.startTimestamp, data.endTimestamp);
                repo.saveNextReviewCycle(cycle);
                repo.saveChanges();
                log.info("Saved recording review cycle from the developer page: %s", cycle);
            }
        }
        tryScheduleTask();
    }

    /**
     * Invoked by Spring after it registers this bean.  On database core nodes the review cycle
     * task is scheduled right away if the feature is configured and enabled.
     */
    @Override
    public synchronized void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        if (!isDbCore) {
            return;
        }

        taskRegistrar.setScheduler(recordingReviewCycleTaskScheduler);
        this.taskRegistrar = taskRegistrar;
        tryScheduleTask();
    }

    private synchronized void tryScheduleTask() {
        RecordingReviewCycleConfig cycleConfig = settingsController.getRecordingReviewCycleConfig();
        // A missing or disabled config cancels any existing task instead of leaving the old
        // schedule running.
        if (cycleConfig == null || !cycleConfig.isEnabled) {
            log.info("Recording review feature either not configured or disabled. Skip scheduling a new cycle.");
            cancelScheduledTask();
        } else {
            // A new trigger is built per registration; it holds no cycle state of its own and asks
            // the review service for the latest cycle each time Spring asks for the next run.
            tryScheduleTask(this::runScheduledCycleTask,
                    new RecordingReviewCycleTrigger(recordingReviewService, logFactory));
        }
    }

    private synchronized void tryScheduleTask(Runnable runnable, Trigger trigger) {
        if (taskRegistrar == null) {
            log.info("Task registrar is not initialized. Cannot schedule task.");
            return;
        }

        // Cancelling first keeps a second TriggerTask from running alongside the old one.
        cancelScheduledTask();
        scheduledTask = taskRegistrar.scheduleTriggerTask(new TriggerTask(runnable, trigger));
    }

    private void runScheduledCycleTask() {
        ReviewCycle cycleToStart = null;
        try (ReviewCycleRepository reviewCycleRepository = entityRepositoryFactory.create(ReviewCycleRepository.class)) {
            ReviewCycleDao.ReviewCycleWithCounts latestCycleWithCounts = reviewCycleRepository.getLatestReviewCycleWithCounts();
            // With no cycle stored at all, nothing is started.
            if (latestCycleWithCounts != null) {
                ReviewCycle cycle = latestCycleWithCounts.reviewCycle();
                // Chooses the cycle to start from the latest one's status: a not-started cycle is
                // started as is, a completed or cancelled one is followed by a newly computed
                // cycle, and a running one is audited, marked completed, then followed by a new
                // cycle.
                cycleToStart = switch (cycle.getCycleStatus()){
                    case NOT_STARTED -> cycle;
                    case COMPLETED, CANCELLED -> createNextCycle();
                    case STARTED -> {
                        auditActiveCycleEnd(latestCycleWithCounts);
                        cycle.setCycleStatus(CycleStatus.COMPLETED);
                        yield createNextCycle();
                    }
                };
            }
            // Saves the status change made in the STARTED branch; the next cycle itself is saved
            // through its own repository in createNextCycle.
            reviewCycleRepository.saveChanges();
        }
        // The cycle is started only after the repository is closed, and is skipped when
        // createNextCycle returned null.
        if (cycleToStart != null) {
            recordingReviewCycleStarterService.startRecordingReviewCycle(cycleToStart);
        }
    }

    private void cancelScheduledTask() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }

    private void auditActiveCycleEnd(ReviewCycleDao.ReviewCycleWithCounts endingCycleWithCounts) {
        recordingReviewAuditService.logCycleEnd(endingCycleWithCounts.reviewCycle().getScheduledStart(),
                endingCycleWithCounts.completed(),
                false);
    }

    private ReviewCycle createNextCycle() {
        // Looks up the latest cycle through the review service rather than the caller's
        // repository, and the next cycle is computed from it and the current config.
        final ReviewCycle activeCycle = recordingReviewService.getLatestReviewCycle();
        final RecordingReviewCycleConfig cycleConfig = settingsController.getRecordingReviewCycleConfig();
        if (activeCycle == null || cycleConfig == null) {
            log.info("Could not create next review cycle; either active cycle or config was null.");
            return null;
        }
        try (final ReviewCycleRepository repo = entityRepositoryFactory.create(ReviewCycleRepository.class)) {
            final ReviewCycle nextCycle = recordingReviewCycleDateHelper.computeNextReviewCycle(cycleConfig, activeCycle);
            repo.saveNextReviewCycle(nextCycle);
            repo.saveChanges();
            log.info("Saved next recording review cycle: %s", nextCycle);
            return nextCycle;
        } catch (Exception e) {
            log.error(e, "Failed to start recording review cycle; scheduler will retry at next trigger.");
            return null;
        }
    }
}
