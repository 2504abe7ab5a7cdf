package com.albenex.pss.manager.logic.videoedgenvr;

/**
 * Told by VideoEdgeNvrLogic each time a video download completes (for example an NVR session
 * waiting for new media to offer).
 */
public interface VideoEdgeMediaListener {

    /** @return true to be removed, so the listener is told only once */
    boolean videoDownloadedNotification();
}
