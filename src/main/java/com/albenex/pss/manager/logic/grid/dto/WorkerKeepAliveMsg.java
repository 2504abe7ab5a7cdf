package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;

/**
 * Sent by a worker at regular intervals: its live statistics (null when it has none to report)
 * and the version numbers it has allocated so far, so the active node can keep its allocation
 * base ahead of them.
 */
public class WorkerKeepAliveMsg {
    public LiveStatsWorkerReportAdto liveStats;
    public ReplicatableVersionNumber.AllocationInfo rvalloc;

    @Override
    public String toString() {
        return "WorkerKeepAliveMsg [liveStats=" + (liveStats != null ? "present" : "none") + ", rvalloc=" + rvalloc + "]";
    }
}
