package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.export.ExportJobMetrics;

/**
 * An export run on a worker's export runner: START_EXPORT and CANCEL_EXPORT from the core carry
 * the job and runner; EXPORT_PROGRESS from the worker adds the status message and percentage,
 * EXPORT_FINISHED the run's metrics.
 */
public class ExportMsg {
    public long jobId;
    public int runnerIndex;
    public String statusMessage;
    public int progress;
    public ExportJobMetrics metrics;

    public ExportMsg() {
    }

    public ExportMsg(long jobId, int runnerIndex) {
        this.jobId = jobId;
        this.runnerIndex = runnerIndex;
    }

    @Override
    public String toString() {
        return "ExportMsg [jobId=" + jobId + ", runnerIndex=" + runnerIndex + ", statusMessage=" + statusMessage + ", progress="
                + progress + "]";
    }
}
