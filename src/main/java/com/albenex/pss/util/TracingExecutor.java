package com.albenex.pss.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks in the background, each with a reason that names it in logs and timing statistics.
 */
public interface TracingExecutor {

    void execute(String reason, Runnable r);

    ScheduledFuture<?> schedule(String reason, Runnable r, long delay, TimeUnit units);

    ScheduledFuture<?> scheduleWithFixedDelay(String reason, Runnable r, long initialDelay, long delay, TimeUnit units);
}
