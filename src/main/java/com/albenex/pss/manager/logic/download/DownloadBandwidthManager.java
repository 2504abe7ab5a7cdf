package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;

/**
 * Contract for download bandwidth limits, priority and rate limiting; DownloadBatch uses
 * getMaximumBandwidth to cap its required bandwidth and isHighPriorityDownload to raise its
 * scheduling priority, and scheduling is enabled by default.
 */
public interface DownloadBandwidthManager {
    long getMaximumBandwidth();

    long getAvailableBandwidthForDownload(long maximumBandwidth, DownloadBatch batch);

    boolean isHighPriorityDownload();

    VdsSiteBandwidthRule getSharedBandwidthRuleOrNull();

    boolean isSlowDownloadDockController();

    void applyRateLimit(boolean isHighPriority, long maximumBandwidth);

    default boolean isSchedulingEnabled() {
        return true;
    }
}
