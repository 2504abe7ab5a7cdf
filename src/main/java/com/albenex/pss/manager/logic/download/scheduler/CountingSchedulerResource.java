package com.albenex.pss.manager.logic.download.scheduler;

/**
 * Limits how many batches run at once: each batch takes one unit of the capacity, whatever its
 * bandwidth.
 */
public class CountingSchedulerResource extends SchedulerResource {

    public CountingSchedulerResource(PrioritisedScheduler scheduler, long maxCount) {
        super(scheduler, maxCount);
    }

    @Override
    protected long getRequiredCapacity(PrioritisedScheduler.BatchWrapper bw) {
        return 1;
    }

    /**
     * Changes how many batches may run at once.
     */
    @Override
    public void setMaxCapacity(long maxCount) {
        super.setMaxCapacity(maxCount);
    }
}
