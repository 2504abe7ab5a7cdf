package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Debounces rebuild requests onto a single scheduler thread, bounding the wait by maxDelay counted
 * from the first request still pending.
 */
public final class UserSearchIndexBuilder {

    private static final Log LOG = Log.makeLog();

    private final ScheduledExecutorService executor;

    private final Object lock = new Object();

    private final long delay;
    private final TimeUnit delayUnit;

    private final long maxDelay;
    private final TimeUnit maxDelayUnit;

    private final Runnable rebuildTask;

    // The generation counter is used to identify the latest requested rebuild.
    // Multiple requests may collapse into one build execution.
    private long generation;

    // Firstly seen pending generation is used to determine max delay
    private long firstPendingGenerationTimeMillis;

    private ScheduledFuture<?> pendingBuild;

    // Whether the builder is currently executing a rebuild
    private boolean buildRunning;

    // Prevent further builds once stopped
    private boolean closed;

    public UserSearchIndexBuilder(
            long delay,
            TimeUnit delayUnit,
            long maxDelay,
            TimeUnit maxDelayUnit,
            Runnable rebuildTask
    ) {

        this.delay = delay;
        this.delayUnit = delayUnit;
        this.maxDelay = maxDelay;
        this.maxDelayUnit = maxDelayUnit;
        this.rebuildTask = rebuildTask;

        executor = ThreadUtil.newSingleThreadScheduledExecutor(
                "user-search-index-builder",
                0,
                true,
                false
        );
    }

    /**
     * Requests a rebuild at some point in future, assuming enough delay since the last request has passed
     */
    public void requestRebuild() {
        synchronized (lock) {
            if (closed) {
                return;
            }

            generation++;

            scheduleRebuildLocked();
        }
    }

    void scheduleRebuildLocked() {

        long now = DateUtil.getInstant().toEpochMilli();

        // Zero means no request is pending; runBuild resets it so the next request starts a fresh
        // max-delay window.
        if (firstPendingGenerationTimeMillis == 0) {
            firstPendingGenerationTimeMillis = now;
        }

        long elapsed = now - firstPendingGenerationTimeMillis;

        long maxDelayMillis = maxDelayUnit.toMillis(maxDelay);

        long delayMillis;

        // Example: delay 5s, maxDelay 30s, first request at 0s, latest at 28s, so the build runs
        // at 30s (min of 5s and 2s).
        if (elapsed >= maxDelayMillis) {
            // Maximum delay threshold reached, run immediately
            delayMillis = 0;
        } else {
            // Trigger build at next normal delay, or max delay, whichever is lower
            delayMillis = Math.min(
                    delayUnit.toMillis(delay),
                    maxDelayMillis - elapsed
            );
        }

        if (pendingBuild != null) {
            // Each request replaces the previous scheduled build, so a burst collapses into one
            // run.
            pendingBuild.cancel(false);
        }

        // Captured so the finished build can tell whether newer requests arrived while it ran.
        long buildGeneration = generation;

        pendingBuild =
                executor.schedule(
                        () -> runBuild(buildGeneration),
                        delayMillis,
                        TimeUnit.MILLISECONDS
                );
    }

    /**
     * Requests and triggers immediate rebuild, even if normal delay thresholds are not met
     */
    public void buildNow() {

        long requestedGeneration;

        synchronized (lock) {

            requestedGeneration = ++generation;

            if (pendingBuild != null) {
                pendingBuild.cancel(false);
                pendingBuild = null;
            }
        }

        // Runs on the caller's thread, outside the lock, and does not check closed.
        runBuild(requestedGeneration);
    }

    private void runBuild(long buildGeneration) {

        synchronized (lock) {
            firstPendingGenerationTimeMillis = 0;
            if (generation == buildGeneration) {
                pendingBuild = null;
            }

            // Only one rebuild runs at a time; an overlapping trigger is turned into a fresh
            // debounced request instead.
            if (buildRunning) {
                // A build is already running, so request another one afterwards
                requestRebuild();
                return;
            }

            buildRunning = true;
        }

        try {

            rebuildTask.run();

        } catch (Exception e) {
            LOG.error(e, "Failed to build user search index");
        } finally {

            synchronized (lock) {
                buildRunning = false;

                // Requests made during the run bumped generation, so another build is scheduled to
                // pick up their changes.
                if (generation != buildGeneration && !closed) {
                    scheduleRebuildLocked();
                }
            }
        }
    }

    public void shutdown() {
        synchronized (lock) {
            closed = true;
            if (pendingBuild != null) {
                pendingBuild.cancel(false);
                pendingBuild = null;
            }
        }
        // Interrupts a rebuild in progress on the executor thread.
        executor.shutdownNow();
    }
}
