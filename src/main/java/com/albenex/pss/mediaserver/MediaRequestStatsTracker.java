package com.albenex.pss.mediaserver;

/**
 * Counts media server work for the live statistics.
 */
public interface MediaRequestStatsTracker {

    /**
     * Adds frames that a media request has passed through its codec pipeline.
     */
    void trackMediaFramesProcessed(long frames);
}
