/*
 * Debounces capacity-change notices into single speed-update runs. onCapacityChanged adds
 * resources to a shared pending set and, when no run is outstanding, schedules one updateSpeed run
 * on the executor after the configured delay. That run drains the set under the object lock and
 * asks the callbacks to reschedule every batch using each drained resource. It then pauses each
 * distinct download returned for those resources. The taskPending flag, guarded by the same lock,
 * keeps at most one run outstanding; resources that arrive during a run cause a follow-up run
 * rather than a second concurrent one.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.util.Log;
import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** A class responsible for batching download speed updates when the device capacity changes. */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class CapacityChangeSpeedUpdater {
    /**
     * Implemented by the scheduler that creates this updater; used to move batches on a changed
     * resource and to find the downloads tied to a set of resources.
     */
    interface Callbacks {
        void rescheduleAllWithResource(Predicate<SchedulerResource> resourceMatcher);
        List<DownloadImpl> getDownloads(Set<SchedulerResource> resources);
    }

    private final static Log LOG = Log.makeLog();

    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Read on every call, so turning the feature on or off takes effect without rebuilding the
     * updater.
     */
    private final BooleanSupplier enabled;
    /**
     * Read again at each scheduling, including follow-up runs; zero or a negative value runs the
     * update without delay.
     */
    private final LongSupplier debounceDelayMs;
    private final Callbacks callbacks;

    /**
     * Resources waiting for the next run, guarded by this; the same resource reported twice before
     * a run is processed once.
     */
    private final Set<SchedulerResource> pendingResources = new HashSet<>();
    /**
     * True from the moment a run is scheduled until a run finishes with nothing pending; guarded
     * by this.
     */
    private boolean taskPending = false;

    /** Submit a set of resources for a batched speed update. */
    void onCapacityChanged(Set<SchedulerResource> resources) {
        // While disabled, the resources are dropped rather than kept for later.
        if (!enabled.getAsBoolean()) {
            LOG.trace("CapacityChangeSpeedUpdater - speed update on capacity change is disabled, ignoring resources %s.", resources);
            return;
        }
        final long delayMs;
        final boolean shouldSchedule;
        // The decision is made under the lock but the executor call happens after it, so
        // scheduling never runs while the monitor is held here.
        synchronized (this) {
            pendingResources.addAll(resources);
            delayMs = debounceDelayMs.getAsLong();
            // The outstanding run, or its follow-up, will pick these resources up from the shared
            // set.
            if (taskPending) {
                shouldSchedule = false;
                LOG.trace("Queued resources %s, task already pending (pending: %d).", resources, pendingResources.size());
            } else {
                taskPending = true;
                shouldSchedule = true;
                LOG.trace("Queued resources %s, scheduling speed update (delay=%d ms, pending: %d).", resources, delayMs, pendingResources.size());
            }
        }

        if (shouldSchedule) {
            scheduleSpeedUpdate(delayMs);
        }
    }

    private void scheduleSpeedUpdate(long delayMs) {
        // For example, a delay of 250 runs the update 250 ms later, while 0 hands it straight to
        // execute.
        if (delayMs > 0) {
            scheduledExecutor.schedule(this::updateSpeed, delayMs, TimeUnit.MILLISECONDS);
        } else {
            scheduledExecutor.execute(this::updateSpeed);
        }
    }

    /** Process all pending resource updates as a single batch. */
    private void updateSpeed() {
        final Set<SchedulerResource> resources;
        synchronized (this) {
            // Copying then clearing lets calls that arrive during the work below fill a fresh set,
            // so nothing is lost or processed twice.
            resources = new HashSet<>(pendingResources);
            pendingResources.clear();
            LOG.trace("Processing %d resource(s): %s.", resources.size(), resources);
        }

        try {
            // Reschedule all batches associated with the changed resources to ensure bandwidth is distributed correctly.
            for (SchedulerResource resource : resources) {
                LOG.trace("Rescheduling all batches for resource %s.", resource);
                // Matches by identity, so only batches that hold this exact resource object are
                // dequeued and enqueued again.
                callbacks.rescheduleAllWithResource(r -> r == resource);
            }

            // Pause downloads associated with the changed resources so that they retry with the new bandwidth.
            List<DownloadImpl> downloads = callbacks.getDownloads(resources)
                    .stream()
                    .distinct()
                    .toList();

            if (!downloads.isEmpty()) {
                LOG.info("Pausing %d download(s) to force retry with new bandwidth.", downloads.size());
            }

            downloads
                    .forEach(download -> {
                        LOG.trace("Pausing download %s.", download);
                        download.pause(DownloadStatus.PauseCause.DelayedRetry);
                    });
        } finally {
            // Runs even if a callback throws, so an exception cannot leave taskPending set and
            // block every later update.
            synchronized (this) {
                // Going idle here lets the next onCapacityChanged schedule afresh; otherwise
                // taskPending stays true and the follow-up below carries the leftover resources.
                if (pendingResources.isEmpty()) {
                    taskPending = false;
                    LOG.trace("Queue drained, going idle.");
                } else {
                    // More resources were queued while we were processing - keep the job scheduled.
                    long followUpDelayMs = debounceDelayMs.getAsLong();
                    LOG.trace("Resources accumulated during processing, scheduling follow-up (delay=%d ms).", followUpDelayMs);
                    scheduleSpeedUpdate(followUpDelayMs);
                }
            }
        }
    }
}
