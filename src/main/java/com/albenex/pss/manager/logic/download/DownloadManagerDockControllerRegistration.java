package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.download.scheduler.RateLimitSchedulerResource;

/**
 * Registration of a dock controller with the download manager, used to control its download rate limit
 */
public interface DownloadManagerDockControllerRegistration {
    /**
     * The limit is in bits per second; for a grouped controller it also sets the group limit only
     * while this controller is the group's rate controller.
     */
    void setRateLimit(long bitsps);

    void configChanged();

    RateLimitSchedulerResource getRateLimitResource();
}
