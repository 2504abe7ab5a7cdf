package com.albenex.pss.manager.logic.export;

/**
 * Told how an export job run goes.
 */
public interface ExportJobRunProgressListener {

    /** @param progress - percent done (0-100) */
    void jobProgress(String statusMessage, int progress);

    /** The run has ended (successfully or not; the metrics tell which). */
    void jobComplete(ExportJobMetrics exportJobMetrics);
}
