package com.albenex.pss.manager.logic.download.scheduler;

/**
 * Collects the follow-up work of one change to the scheduler (batches evicted from a resource,
 * resources that gained space) and carries it out when closed.
 */
public interface SchedulerUpdateBatch extends AutoCloseable {

    /**
     * A batch was evicted from a resource and must be queued again.
     */
    void evictResource(PrioritisedScheduler.BatchWrapper bw);

    /**
     * A resource gained space, so its blocked batches may now fit.
     */
    void recheckBlockedQueue(SchedulerResource resource);

    @Override
    void close();
}
