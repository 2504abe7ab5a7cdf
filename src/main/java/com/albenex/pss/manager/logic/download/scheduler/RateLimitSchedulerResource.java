package com.albenex.pss.manager.logic.download.scheduler;

/**
 * A bandwidth limit shared by the batches that need it: each batch takes the bandwidth it
 * requires (bits per second) out of the limit. A limit of zero or less means no limit.
 */
public class RateLimitSchedulerResource extends SchedulerResource {

    private volatile long rateLimit;

    /**
     * A resource with no limit until one is set.
     */
    public RateLimitSchedulerResource(PrioritisedScheduler scheduler) {
        this(scheduler, 0);
    }

    public RateLimitSchedulerResource(PrioritisedScheduler scheduler, long rateLimit) {
        super(scheduler, toCapacity(rateLimit));
        this.rateLimit = rateLimit;
    }

    /**
     * The limit in bits per second, zero or less for none.
     */
    public long getRateLimit() {
        return rateLimit;
    }

    public void setRateLimit(long rateLimit) {
        this.rateLimit = rateLimit;
        setMaxCapacity(toCapacity(rateLimit));
    }

    private static long toCapacity(long rateLimit) {
        return rateLimit > 0 ? rateLimit : Long.MAX_VALUE;
    }
}
