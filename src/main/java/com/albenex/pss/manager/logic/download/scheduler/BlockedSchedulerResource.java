package com.albenex.pss.manager.logic.download.scheduler;

/**
 * A resource with no capacity, for batches that must not run (paused downloads): every batch
 * needing it waits. Its capacity never changes, so it needs no scheduler to notify.
 */
public class BlockedSchedulerResource extends SchedulerResource {

    public BlockedSchedulerResource() {
        super(null, 0);
    }

    @Override
    protected long getRequiredCapacity(PrioritisedScheduler.BatchWrapper bw) {
        return 1;
    }
}
