/*
 * Schedules batches of work against shared resources by priority. submit wraps each batch in a
 * BatchWrapper and enqueues it: if every required resource accepts it, it is charged to each and
 * made ACTIVE, otherwise it waits in the blocked queue of the first resource that refuses it. Each
 * state change runs under the scheduler lock inside an UpdateBatch, which gathers evictions and
 * resources that gained room and, on close, re-enqueues them until nothing changes. It then hands
 * the startWork and pauseWork callbacks to the executor. Batches report progress through
 * batchUpdated, which defers to handleWrapperUpdated on the executor; capacity changes rebalance
 * the resource and then feed CapacityChangeSpeedUpdater.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/** Priority based download/request scheduler.
 *  A batch can pre-empt another only if its priority is in a higher 0x100 block (see ScheduledBatch.PREEMPT_MASK).
 *  Ties on priority are broken by the round robin order of the batches. */
public class PrioritisedScheduler {
    private final Log LOG = Log.makeLog();

    /**
     * ACTIVE batches are charged in every required resource and BLOCKED ones are not; INIT is the
     * state before the first enqueue, and DONE is set once the batch has no pending work left.
     */
    private enum BatchState {INIT, BLOCKED, ACTIVE, DONE}

    /**
     * The batch's own side of the handshake: RUNNING after startWork was called, PAUSING after
     * pauseWork, ITEM_FINISHED after it reported a finished item, WAITING before a start or once
     * that report is handled.
     */
    public enum BatchCallbackState {
        WAITING,
        RUNNING,
        PAUSING,
        ITEM_FINISHED;
    }

    /**
     * For example, priorities 5 and 3 put 5 first, and two batches at 5 with orders 7 and 2 put
     * order 2 first.
     */
    public static Comparator<BatchWrapper> HIGHEST_PRIORITY_FIRST = (a,b)->{
        int c = Integer.compare(b.priority,a.priority);
        if (c != 0) return c;
        return Long.compare(a.order, b.order);
    };

    /**
     * The reverse of HIGHEST_PRIORITY_FIRST, so the head of a queue using it is the first
     * candidate for eviction: lowest priority, and among equals the highest round-robin order.
     */
    public static Comparator<BatchWrapper> LOWEST_PRIORITY_FIRST = (a,b)->{
        int c = Integer.compare(a.priority,b.priority);
        if (c != 0) return c;
        return Long.compare(b.order, a.order);        // opposite order under same priority
    };

    private final Executor executor;

    public class BatchWrapper {
        final ScheduledBatch batch;
        final PrioritisedScheduler scheduler;
        int priority;
        /**
         * Capacity this batch is charged in each resource it is added to, as read by
         * SchedulerResource.getRequiredCapacity.
         */
        long bwRequired;
        long order;
        /**
         * Set on every enqueue, even one that ends blocked, and cleared only when an ACTIVE batch
         * is dequeued.
         */
        List<SchedulerResource> requiredResources;
        /**
         * The one resource whose blocked queue holds this batch; needed by dequeue to take it out
         * again.
         */
        SchedulerResource blockedByResource;
        BatchState state = BatchState.INIT;
        /**
         * True while the batch is in an UpdateBatch's callback set or its callback loop is
         * running, so it is never queued for callbacks twice.
         */
        boolean cbActive = false;
        BatchCallbackState reportedState = BatchCallbackState.WAITING;
        /**
         * Target for the callback loop: true means the batch should be working, false paused.
         */
        boolean desiredState;

        BatchWrapper(ScheduledBatch batch, PrioritisedScheduler scheduler) {
            this.batch = batch;
            this.scheduler = scheduler;
        }

        /**
         * desiredState is updated even when no callback is queued here, so a callback loop already
         * in progress picks up the new target on its next pass.
         */
        void startWork(UpdateBatch batch) {
            state = BatchState.ACTIVE;
            desiredState = true;
            if (reportedState == BatchCallbackState.WAITING) {
                scheduleCallbackMaybe(batch);
            }
        }

        /**
         * Only a batch already told to start needs pauseWork; a WAITING one simply never receives
         * startWork.
         */
        void pauseWork(UpdateBatch batch) {
            state = BatchState.BLOCKED;
            desiredState = false;
            if (reportedState == BatchCallbackState.RUNNING) {
                scheduleCallbackMaybe(batch);
            }
        }

        private void scheduleCallbackMaybe(UpdateBatch batch) {
            if (!cbActive) {
                cbActive = true;
                batch.addNeedsCallback(this);
            }
        }

        /**
         * Loops until the reported state matches the target. For example, if a pause is requested
         * while startWork runs, the next pass sees false with RUNNING and calls pauseWork. State
         * is checked under the scheduler lock but the batch methods run outside it, so they can
         * call back into the scheduler. cbActive is cleared in the same locked block as the final
         * check, so any later change queues a fresh callback.
         */
        void callback() {
            while (true) {
                Boolean callback = null;
                synchronized (PrioritisedScheduler.this) {
                    if (desiredState && reportedState == BatchCallbackState.WAITING) {
                        reportedState = BatchCallbackState.RUNNING;
                        callback = true;
                    } else if (!desiredState && reportedState == BatchCallbackState.RUNNING) {
                        reportedState = BatchCallbackState.PAUSING;
                        callback = false;
                    }
                    if (callback == null) {
                        cbActive = false;
                        return;
                    }
                }
                try {
                    if (callback) {
                        batch.startWork();
                    } else {
                        batch.pauseWork();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error calling batch.%s()", callback ? "startWork" : "pauseWork");
                }
            }
        }

        /**
         * Setting ITEM_FINISHED first stops the callback loop from calling startWork or pauseWork
         * until handleWrapperUpdated resets it. The real update then runs on the executor, so a
         * batch can report from inside its own work without running scheduling logic on its
         * thread.
         */
        void batchUpdated(boolean workItemFinished) {
            synchronized (PrioritisedScheduler.this) {
                if (workItemFinished) reportedState = BatchCallbackState.ITEM_FINISHED;

                executor.execute(()->
                    handleWrapperUpdated(this, workItemFinished));
            }
        }

        /**
         * Re-read from the batch on every enqueue, so priority, bandwidth and order changes take
         * effect when the batch is rescheduled.
         */
        public void refreshPriorityAndBwRequired() {
            priority = batch.computePriority();
            bwRequired = batch.computeBandwidthRequired();
            order = batch.computeRoundRobinOrder();
        }

        @Override
        public String toString() {
            return "bw " + batch.toString();
        }
    }

    /**
     * Gathers the side effects of one scheduling operation; used with try-with-resources inside
     * synchronized methods so close() settles them before the lock is released. Its fields stay
     * null until first needed.
     */
    private class UpdateBatch implements SchedulerUpdateBatch {
        PriorityQueue<BatchWrapper> pendingRequeue;
        Set<SchedulerResource> resourcesWithSpace;
        HashSet<BatchWrapper> needsCallback;



        @Override
        public void close() {
            // Re-enqueueing can evict more batches, and freed room can unblock others; both add
            // new work to these fields, so this repeats until a pass leaves both null.
            while (pendingRequeue != null || resourcesWithSpace != null) {
                while (pendingRequeue != null) {
                    PriorityQueue<BatchWrapper> q = pendingRequeue;
                    pendingRequeue = null;
                    BatchWrapper bw;
                    // Highest priority first, so the most important evicted batch gets the first
                    // claim on freed capacity.
                    while ((bw = q.poll()) != null) {
                        enqueue(bw,this);
                    }
                }
                if (resourcesWithSpace != null) {
                    Set<SchedulerResource> q = resourcesWithSpace;
                    resourcesWithSpace = null;
                    for (SchedulerResource res: q) {
                        BatchWrapper bw;
                        // Promotes blocked batches in priority order while this resource accepts
                        // the head without queue jumping. dequeue takes the head out of the
                        // blocked queue before enqueue retries all its resources, where it may
                        // become blocked by a different one.
                        while ((bw = res.getFirstBlocked()) != null && res.canAdd(bw, false)) {
                            dequeue(bw,this);
                            enqueue(bw,this);
                        }
                    }
                }
            }
            // All callbacks run as one executor task after re-queueing finishes, outside the lock
            // the caller holds.
            if (needsCallback != null) {
                executor.execute(()->{
                    for (BatchWrapper bw: needsCallback) {
                        bw.callback();
                    }
                });
            }
        }

        @Override
        public void evictResource(BatchWrapper bw) {
            dequeue(bw, this);
            if (pendingRequeue == null) {
                pendingRequeue = new PriorityQueue<>(HIGHEST_PRIORITY_FIRST);
            }
            pendingRequeue.add(bw);
        }

        @Override
        public void recheckBlockedQueue(SchedulerResource r) {
            if (resourcesWithSpace == null) resourcesWithSpace = new HashSet<>();
            resourcesWithSpace.add(r);
        }

        public void addNeedsCallback(BatchWrapper bw) {
            if (needsCallback == null) needsCallback = new HashSet<>();
            needsCallback.add(bw);
        }
    }

    /**
     * Every submitted batch not yet DONE; guarded by the scheduler lock.
     */
    private final Set<BatchWrapper> liveBatches = new HashSet<>();
    private final CapacityChangeSpeedUpdater capacityChangeSpeedUpdater;

    public PrioritisedScheduler(
            ScheduledExecutorService executor,
            BooleanSupplier updateDownloadSpeedOnCapacityChange,
            LongSupplier updateDownloadSpeedDebounceDelayMs) {
        this.executor = executor;
        // The updater gets the same executor, so debounced speed updates run alongside the
        // scheduler's own callbacks.
        capacityChangeSpeedUpdater = new CapacityChangeSpeedUpdater(
                executor, updateDownloadSpeedOnCapacityChange, updateDownloadSpeedDebounceDelayMs, callbacks());
    }

    private CapacityChangeSpeedUpdater.Callbacks callbacks() {
        return new CapacityChangeSpeedUpdater.Callbacks() {
            @Override
            public void rescheduleAllWithResource(Predicate<SchedulerResource> resourceMatcher) {
                PrioritisedScheduler.this.rescheduleAllWithResource(resourceMatcher);
            }

            @Override
            public List<DownloadImpl> getDownloads(Set<SchedulerResource> resources) {
                return PrioritisedScheduler.this.getDownloads(resources);
            }
        };
    }

    public Executor getExecutor() {
        return executor;
    }

    public synchronized void submit(ScheduledBatch batch) {
        // Expects a batch that was never submitted and has work to do; checked only when
        // assertions are enabled.
        assert (batch.wrapper == null);
        assert (batch.hasPendingWork());

        // Wrap the scheduled batch object so we can inject scheduler state into it without rummaging in its guts.
        BatchWrapper bw = new BatchWrapper(batch, this);
        batch.wrapper = bw;
        liveBatches.add(bw);

        try (UpdateBatch updateBatch = new UpdateBatch()) {
            enqueue(bw, updateBatch);
        }
    }

    /** Reschedules all active batches with a resource matching the supplied predicate. */
    public synchronized void rescheduleAllWithResource(Predicate<SchedulerResource> resourceMatcher) {
        try (UpdateBatch updateBatch = new UpdateBatch()) {
            // New copy of live batches to avoid concurrent modification issues.
            for (BatchWrapper bw : new ArrayList<>(liveBatches)) {
                // Dequeue then enqueue recomputes priority, bandwidth and resources, and may evict
                // or block other batches.
                if (bw.requiredResources != null && anyMatches(bw.requiredResources, resourceMatcher)) {
                    dequeue(bw, updateBatch);
                    enqueue(bw,updateBatch);
                }
            }
        }
    }

    private boolean anyMatches(Collection<SchedulerResource> resources, Predicate<SchedulerResource> resourceMatcher) {
        for (SchedulerResource r : resources) {
            if (resourceMatcher.test(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy, so callers can iterate without holding the scheduler lock.
     */
    public synchronized List<ScheduledBatch> getBatches() {
        ArrayList<ScheduledBatch> result = new ArrayList<>(liveBatches.size());
        for (BatchWrapper bw: liveBatches) {
            result.add(bw.batch);
        }
        return result;
    }

    public synchronized boolean hasBatches() {
        return !liveBatches.isEmpty();
    }

    /**
     * Not synchronized: setMaxCapacity calls this, and the work goes to the executor, so the
     * caller does not wait for the scheduler lock.
     */
    void capacityChanged(SchedulerResource r) {
        executor.execute(() -> {
            // Rebalancing under the lock comes before the debounced speed update for the same
            // resource is queued.
            handleCapacityChanged(r);
            updateSpeedOfPendingDownloadsIfAllowed(Set.of(r));
        });
    }

    private synchronized void handleCapacityChanged(SchedulerResource r) {
        // Null or empty means usage already fits, so capacity may have grown instead.
        List<BatchWrapper> evicted = r.evictUntilWithinCapacity();
        try (UpdateBatch updateBatch = new UpdateBatch()) {
            // Evicted batches were only polled from this resource's active queue; dequeue
            // subtracts their capacity and releases their other resources, and enqueue retries
            // them, where they may be blocked or pre-empt lower work elsewhere.
            if (evicted != null && !evicted.isEmpty()) {
                for (BatchWrapper bw : evicted) {
                    dequeue(bw, updateBatch);
                    enqueue(bw, updateBatch);
                }
            } else {
                // Capacity didn't reduce - try and unblock any pending items instead.
                updateBatch.recheckBlockedQueue(r);
            }
        }
    }

    public void updateSpeedOfPendingDownloadsIfAllowed(Set<SchedulerResource> schedulerResources) {
        capacityChangeSpeedUpdater.onCapacityChanged(schedulerResources);
    }

    public List<DownloadImpl> getDownloads() {
        return getDownloads(Set.of());
    }

    /** @param resourceFilter Optional. If non-empty then filter result to only include downloads using resources in the set. */
    public List<DownloadImpl> getDownloads(Set<SchedulerResource> resourceFilter) {
        // With an empty filter every DownloadBatch contributes; otherwise a batch is kept if any
        // of its current resources is in the set. getBatches takes the lock and returns a copy, so
        // this method needs no lock of its own.
        List<DownloadImpl> downloads = new ArrayList<>();
        for (ScheduledBatch b : getBatches()) {
            if (b instanceof DownloadBatch downloadBatch) {
                if (!resourceFilter.isEmpty()) {
                    if (!anyMatches(b.getRequiredResources(), resourceFilter::contains)) continue;
                }
                downloadBatch.getDownloads(downloads);
            }
        }
        return downloads;
    }

    /**
     * Works in two passes. First every resource must accept the batch; otherwise it waits in the
     * blocked queue of the first one that refuses, and none of them is charged. Only then is it
     * added to all of them. An ACTIVE batch being re-enqueued may pass the blocked-queue head
     * unless that head can pre-empt it.
     */
    void enqueue(BatchWrapper bw, UpdateBatch updateBatch) {
        bw.refreshPriorityAndBwRequired();
        List<SchedulerResource> requiredResources = bw.batch.computeResources();
        bw.requiredResources = requiredResources;
        for (SchedulerResource dr : requiredResources) {
            if (!dr.canAdd(bw, bw.state == BatchState.ACTIVE)) {
                bw.pauseWork(updateBatch);
                bw.blockedByResource = dr;
                dr.addBlocked(bw);
                return;
            }
        }
        for (SchedulerResource dr : requiredResources) {
            dr.add(bw, updateBatch);
        }
        bw.startWork(updateBatch);
    }

    /**
     * INIT and DONE batches hold nothing, so nothing is released; state is left as is for the
     * caller or enqueue to set.
     */
    void dequeue(BatchWrapper bw, UpdateBatch updateBatch) {
        switch (bw.state) {
            case BLOCKED:
                bw.blockedByResource.removeBlocked(bw);
                bw.blockedByResource = null;
                break;

            case ACTIVE:
                for (SchedulerResource dr : bw.requiredResources) {
                    dr.remove(bw, updateBatch);
                }
                bw.requiredResources = null;
                break;
        }
    }

    /**
     * For a finished item, WAITING lets startWork be sent again, and BLOCKED stops the batch from
     * jumping the blocked queue on re-enqueue. A plain reschedule keeps ACTIVE, so the batch can
     * keep its place.
     */
    synchronized void handleWrapperUpdated(BatchWrapper bw, boolean workItemFinished) {
        try (UpdateBatch updateBatch = new UpdateBatch()) {
            dequeue(bw,updateBatch);
            if (workItemFinished) {
                bw.reportedState = BatchCallbackState.WAITING;
                if (!bw.batch.hasPendingWork()) {
                    liveBatches.remove(bw);
                    bw.state = BatchState.DONE;
                    return;
                }
                bw.state = BatchState.BLOCKED;
            }
            enqueue(bw,updateBatch);
        }
    }
}
