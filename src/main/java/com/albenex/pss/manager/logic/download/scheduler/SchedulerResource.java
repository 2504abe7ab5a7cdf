/*
 * Tracks one capacity and the batches charged against it. active holds admitted batches with the
 * first eviction candidate at its head, blockedQueue holds refused ones highest priority first,
 * and used is the sum of active batches' required capacity. The scheduler calls canAdd before add,
 * remove on release and evictUntilWithinCapacity after a capacity drop from within its locked
 * operations. setMaxCapacity notifies the scheduler, which rebalances on its executor.
 */
package com.albenex.pss.manager.logic.download.scheduler;

import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.BatchWrapper;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import static com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.HIGHEST_PRIORITY_FIRST;
import static com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler.LOWEST_PRIORITY_FIRST;
import static com.albenex.pss.manager.logic.download.scheduler.ScheduledBatch.PREEMPT_MASK;

/** Simulates a device's max capacity and does the work of managing what batches are allowed to run at a given moment. */
public abstract class SchedulerResource {
    private final static Log LOG = Log.makeLog();
    /**
     * Head is the lowest-priority, highest-order batch, the first to be pre-empted or evicted.
     */
    final private PriorityQueue<BatchWrapper> active = new PriorityQueue<>(LOWEST_PRIORITY_FIRST);
    ;
    /**
     * Head is the blocked batch with the strongest claim on freed capacity.
     */
    final private PriorityQueue<BatchWrapper> blockedQueue = new PriorityQueue<>(HIGHEST_PRIORITY_FIRST);
    ;
    /**
     * Changed through setMaxCapacity so the scheduler hears of every change.
     */
    private long maxCapacity;
    /**
     * Can exceed maxCapacity after a capacity drop or after add admits a batch into partial
     * headroom.
     */
    private long used;
    private final PrioritisedScheduler scheduler;

    protected SchedulerResource(PrioritisedScheduler scheduler, long maxCapacity) {
        this.maxCapacity = maxCapacity;
        this.scheduler = scheduler;
    }

    protected void setMaxCapacity(long maxCapacity) {
        if (this.maxCapacity != maxCapacity) {
            this.maxCapacity = maxCapacity;
            scheduler.capacityChanged(this);
        }

    }

    protected long getMaxCapacity() {
        return maxCapacity;
    }

    protected long getRequiredCapacity(BatchWrapper bw) {
        return bw.bwRequired;
    }

    /**
     * Decides admission without changing any state. A blocked head other than bw stops a
     * queue-jumping batch only if the head can pre-empt it, and any other batch whenever the head
     * sorts first. After that, any spare capacity admits bw; otherwise it checks whether
     * pre-empting lower-block active batches would make room.
     */
    boolean canAdd(BatchWrapper bw, boolean queueJump) {
        long available = maxCapacity - used;
        BatchWrapper firstQueued = blockedQueue.peek();
        if (firstQueued != null && firstQueued != bw) {
            if (queueJump) {
                if (canPrempt(firstQueued, bw)) return false;
            } else {
                if (isHigherPriority(firstQueued, bw)) return false;
            }
        }
        // Any positive headroom admits the batch whatever it needs; for example max 10, used 9
        // admits a batch needing 5.
        if (available > 0) return true;
        ArrayList<BatchWrapper> preempted = null;
        try {
            // Counts capacity from active heads that bw outranks by a whole 0x100 block until
            // headroom turns positive. For example, max 10, used 10, head needing 3 gives 3 and
            // returns true. Heads passed over are put back in finally, so nothing is evicted here;
            // add does the eviction.
            while (true) {
                BatchWrapper firstActive = active.peek();
                if (firstActive == null) return false;
                if (!canPrempt(bw, firstActive)) return false;
                available += getRequiredCapacity(firstActive);
                if (available > 0) return true;
                if (preempted == null) {
                    preempted = CollectionUtil.list(firstActive);
                } else {
                    preempted.add(firstActive);
                }
                active.poll();
            }
        } finally {
            if (preempted != null) {
                active.addAll(preempted);
            }
        }
    }

    /** Removes items that shouldn't be active because the bandwidth has been reduced. */
    List<BatchWrapper> evictUntilWithinCapacity() {
        // Zero headroom counts as within capacity, so nothing is evicted.
        long available = maxCapacity - used;
        if (available >= 0) return null;
        ArrayList<BatchWrapper> evicted = null;

        while (true) {
            BatchWrapper firstActive = active.peek();
            if (firstActive == null) return evicted;
            available += getRequiredCapacity(firstActive);
            // Eviction stops once usage is back within capacity, for example max 10, used 15, head
            // needs 6: available -5 becomes 1, so only the head is evicted.
            if (evicted == null) {
                evicted = CollectionUtil.list(firstActive);
            } else {
                evicted.add(firstActive);
            }
            active.poll();
            if (available >= 0) return evicted;
        }
    }

    /**
     * Evicts heads only while the resource is full before bw is charged, so any headroom lets bw
     * in without eviction. used is not reduced here; the scheduler's dequeue subtracts each
     * evicted batch through remove.
     */
    void add(BatchWrapper bw, SchedulerUpdateBatch updateBatch) {
        while (used >= maxCapacity && !active.isEmpty()) {
            BatchWrapper evicted = active.poll();
            updateBatch.evictResource(evicted);
        }
        used += getRequiredCapacity(bw);
        active.add(bw);
    }

    /**
     * Freed capacity may let a blocked batch in, so the resource is flagged for a check when the
     * update batch closes.
     */
    void remove(BatchWrapper bw, SchedulerUpdateBatch updateBatch) {
        active.remove(bw);
        used -= getRequiredCapacity(bw);
        if (!blockedQueue.isEmpty()) {
            updateBatch.recheckBlockedQueue(this);
        }
    }

    void addBlocked(BatchWrapper bw) {
        blockedQueue.add(bw);
    }

    void removeBlocked(BatchWrapper bw) {
        blockedQueue.remove(bw);
    }

    BatchWrapper getFirstBlocked() {
        return blockedQueue.peek();
    }

    private boolean isHigherPriority(BatchWrapper a, BatchWrapper b) {
        return HIGHEST_PRIORITY_FIRST.compare(a, b) == -1;
    }

    private boolean canPrempt(BatchWrapper a, BatchWrapper b) {
        // Only bits above the low eight count: 0x1FF and 0x100 share a block, so neither pre-empts
        // the other, while 0x200 pre-empts both.
        int ap = a.priority & PREEMPT_MASK;
        int bp = b.priority & PREEMPT_MASK;
        return ap > bp;
    }

    /** Returns the bandwidth on the device that's available to the batch in bps (bits per second). */
    public long getAvailableBandwidth(DownloadBatch requestingBatch) {
        // The requester's own reservation counts as available to it. For example, max 100 and used
        // 70 of which 30 is its own gives 40 used by others and 60 available; a negative result is
        // clamped to 0.
        long bandwidthReservedForThisDownload = active.stream()
                .filter(download -> download.batch == requestingBatch).findFirst()
                .map(this::getRequiredCapacity)
                .orElse(0L);
        long usedByOtherDownloads = used - bandwidthReservedForThisDownload;
        long available = Math.max(0, getMaxCapacity() - usedByOtherDownloads);
        LOG.trace("DEV %s scheduler state (bitsPerSecond): max=%d, used by other downloads=%d, available =%d",
                requestingBatch.getDeviceId(), getMaxCapacity(), usedByOtherDownloads, available);
        return available;
    }
}
