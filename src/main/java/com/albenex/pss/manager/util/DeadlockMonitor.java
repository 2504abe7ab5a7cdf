/*
 * init schedules check on a single-thread executor with a fixed delay, so checks never overlap;
 * shutdown stops it, and init can then start a new one. handled is never reset, so the handler
 * runs at most once per instance, even across such restarts.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Looks for deadlocked threads every minute; on finding some, it logs every thread's state and
 * runs the handler (once).
 */
public class DeadlockMonitor {

    private static final Log LOG = Log.makeLog();

    private static final long CHECK_INTERVAL_SECS = 60;

    private final Runnable onDeadlock;
    private ScheduledExecutorService executor;
    private boolean handled;

    public DeadlockMonitor(Runnable onDeadlock) {
        this.onDeadlock = onDeadlock;
    }

    public synchronized void init() {
        if (executor == null) {
            executor = ThreadUtil.newSingleThreadScheduledExecutor("deadlock-monitor", 0, true, false);
            // The first check runs one full interval (60 s) after init.
            executor.scheduleWithFixedDelay(this::check, CHECK_INTERVAL_SECS, CHECK_INTERVAL_SECS, TimeUnit.SECONDS);
        }
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private void check() {
        try {
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            // Null here means no thread is blocked in a cycle on monitors or ownable
            // synchronizers.
            long[] deadlocked = mx.findDeadlockedThreads();
            if (deadlocked == null || deadlocked.length == 0) {
                return;
            }
            // Claiming handled under the lock makes the log and the handler happen at most once.
            synchronized (this) {
                if (handled) {
                    return;
                }
                handled = true;
            }
            LOG.error("Deadlock found between %d threads", deadlocked.length);
            ThreadUtil.logThreadStatusInfo(true);
            onDeadlock.run();
        } catch (Throwable t) {
            LOG.error(t, "Error checking for deadlocks");
        }
    }
}
