package com.albenex.pss.manager.logic.export;

import java.awt.Dimension;

/**
 * What an export job run did: whether it succeeded (with the error otherwise), how long it took,
 * how many tasks ran and the resolution of the video made.
 */
public class ExportJobMetrics {

    public final boolean succeeded;
    public final String errorMessage;
    public final long durationMillis;
    public final int taskCount;
    public final Dimension targetResolution;
    public final boolean cancelled;
    /** the job as the run left it (e.g. with the files it wrote), null when unknown */
    public com.albenex.pss.manager.model.ExportJob job;

    public ExportJobMetrics(boolean succeeded, boolean cancelled, String errorMessage, long durationMillis, int taskCount,
            Dimension targetResolution) {
        this.succeeded = succeeded;
        this.cancelled = cancelled;
        this.errorMessage = errorMessage;
        this.durationMillis = durationMillis;
        this.taskCount = taskCount;
        this.targetResolution = targetResolution;
    }

    @Override
    public String toString() {
        return "ExportJobMetrics{" + (succeeded ? "ok" : cancelled ? "cancelled" : "failed: " + errorMessage) + ", "
                + durationMillis + " ms, " + taskCount + " tasks}";
    }
}
