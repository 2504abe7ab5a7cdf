/*
 * Registers a qualified ScheduledExecutorService bean backed by a pool with one core thread, so
 * tasks scheduled on it run one at a time, never concurrently.
 */
package com.albenex.pss.manager.logic.recordingreview.reviewcyclescheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordingReviewCycleSchedulerConfig {
    @Bean
    @Qualifier("recordingReviewCycleTaskScheduler")
    public ScheduledExecutorService recordingReviewCycleTaskScheduler() {
        return Executors.newScheduledThreadPool(1);
    }
}
