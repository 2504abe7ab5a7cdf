package com.albenex.pss.util;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Checks something (such as a connection) at a fixed period and recovers it when it has failed,
 * until told to stop.
 */
public class WatchdogProcess {

    private static final Log LOG = Log.makeLog();

    /** What to watch, how to recover, when to stop, and where and how often to check. */
    public static class WatchdogParams {
        final BooleanSupplier failed;
        final Runnable recover;
        final BooleanSupplier stop;
        final ScheduledExecutorService executor;
        final Duration period;
        final String name;

        /**
         * @param failed true when the watched thing has failed
         * @param recover run on each check that finds it failed
         * @param stop true when watching should end
         */
        public WatchdogParams(BooleanSupplier failed, Runnable recover, BooleanSupplier stop,
                ScheduledExecutorService executor, Duration period, String name) {
            this.failed = failed;
            this.recover = recover;
            this.stop = stop;
            this.executor = executor;
            this.period = period;
            this.name = name;
        }
    }

    private final WatchdogParams params;
    private ScheduledFuture<?> future;

    public WatchdogProcess(WatchdogParams params) {
        this.params = params;
    }

    public synchronized void startWatchdog() {
        if (future == null) {
            long ms = params.period.toMillis();
            future = params.executor.scheduleWithFixedDelay(this::check, ms, ms, TimeUnit.MILLISECONDS);
        }
    }

    /** Ends the checks and the executor's thread. */
    public synchronized void stopWatchdog() {
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        params.executor.shutdown();
    }

    private void check() {
        try {
            if (params.stop.getAsBoolean()) {
                stopWatchdog();
            } else if (params.failed.getAsBoolean()) {
                LOG.info("Watchdog %s: failure found, recovering", params.name);
                params.recover.run();
            }
        } catch (Throwable t) {
            LOG.error(t, "Watchdog %s: error", params.name);
        }
    }
}
