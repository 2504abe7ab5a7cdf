package com.albenex.pss.manager.logic.download.scheduler;

import java.util.List;
import java.util.Optional;

public abstract class ScheduledBatch {
    /**
     * Clears the low 8 bits, so for example priorities 0x180 and 0x1FF fall in the same block and
     * cannot pre-empt each other.
     */
    public final static int PREEMPT_MASK = ~0xFF;
    public final static int PREEMPT_PRIORITY_INTERVAL = 0x100;

    /**
     * Set by the scheduler on submit; null means not yet scheduled, and progress reports are then
     * ignored.
     */
    PrioritisedScheduler.BatchWrapper wrapper;

    /** Indicates that the batch has additional work associated with it than can be independently run asynchronously
     * form itself. If true is returned:
     *      - startWork() will be called which should start the process off, usually submitted to the executor;
     *      - pauseWork() will be called after a change of state to BatchState.BLOCKED
     */
    protected abstract boolean hasPendingWork();

    /** Called after hasPendingWork() returned true. Surfaces the resources that the batch requires when running.
     * The list you return should be effectively immutable as it is passed back to you in other methods called for
     * actions affecting the associated resources. */
    protected abstract List<SchedulerResource> computeResources();

    /** Return the priority of the batch. */
    protected abstract int computePriority();

    /** Return the current round robin order of the batch, used to break ties between batches of equal priority. */
    protected abstract long computeRoundRobinOrder();

    protected abstract long computeBandwidthRequired();


    protected abstract void startWork();
    protected abstract void pauseWork();

    /** Call this when a unit of work has finished. The batch is then rescheduled, or removed if it has no more
     * pending work. */
    protected void workItemFinished() {
        if (wrapper != null) {
            wrapper.batchUpdated(true);
        }
    }

    /** Call this if client data has changed or you wish to preempt other batches but not make any progress yourself. */
    protected void reschedule() {
        if (wrapper != null) {
            wrapper.batchUpdated(false);
        }
    }

    /** Return true if this batch has not yet been scheduled. */
    protected boolean isNew() {
        return wrapper == null;
    }

    /**
     * Empty when unscheduled or while the batch is dequeued between scheduling steps.
     */
    protected List<SchedulerResource> getRequiredResources() {
        return Optional.ofNullable(wrapper)
                .map(bw -> bw.requiredResources)
                .orElse(List.of());
    }
}
