package com.albenex.pss.util;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Collects how long the tasks of a tracing executor take, by reason, and logs it now and then.
 */
public interface TracingExecutorStats {

    /** Records one run of a task. */
    void recordTask(String reason, long elapsedNs);

    /** Starts logging the statistics of the named executor on the given executor. */
    void scheduleLogging(ScheduledExecutorService executor, String executorName);
}
