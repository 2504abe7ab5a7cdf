/*
 * Calls ExternalAgentDeviceUpgradeManager.findMostSuitableJob with a site whose bandwidth manager
 * reports 10,000,000 and one job at AuditLocation.LOCAL. The running count for that location is
 * read from an AtomicLongMap. With one upgrade running, another at 4,000,000 fits (8,000,000 ≤
 * 10,000,000), so the job is returned. With two running, a third would need 12,000,000, so none is
 * chosen.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.google.common.util.concurrent.AtomicLongMap;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** Choice of the next upgrade to start at a site whose bandwidth is limited. */
class ExternalAgentDeviceUpgradeManagerTest {

    @Test
    void siteBandwidthIsNotOverCommitted() {
        // 10 Mbit/s at the site and 4 Mbit/s per upgrade: room for two upgrades, not three
        DownloadBandwidthManager site = new DownloadBandwidthManager() {
            public long getMaximumBandwidth() { return 10_000_000; }
            // The full maximum is passed back, so the whole 10,000,000 counts as available.
            public long getAvailableBandwidthForDownload(long maximumBandwidth, DownloadBatch batch) { return maximumBandwidth; }
            public boolean isHighPriorityDownload() { return false; }
            public VdsSiteBandwidthRule getSharedBandwidthRuleOrNull() { return null; }
            public boolean isSlowDownloadDockController() { return false; }
            public void applyRateLimit(boolean isHighPriority, long maximumBandwidth) { }
        };
        BandwidthConstrainedJob job = new BandwidthConstrainedJob() {
            // LOCAL is the key under which the running upgrades are counted below.
            public AuditLocation getAuditLocation() { return AuditLocation.LOCAL; }
            public DownloadBandwidthManager getBandwidthManager() { return site; }
        };
        AtomicLongMap<AuditLocation> running = AtomicLongMap.create();
        running.put(AuditLocation.LOCAL, 1);
        assertSame(job, ExternalAgentDeviceUpgradeManager.findMostSuitableJob(5, 4_000_000, running, List.of(job)));
        running.put(AuditLocation.LOCAL, 2);
        assertNull(ExternalAgentDeviceUpgradeManager.findMostSuitableJob(5, 4_000_000, running, List.of(job)));
    }
}
