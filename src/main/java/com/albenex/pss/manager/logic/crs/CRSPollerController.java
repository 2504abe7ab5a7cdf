package com.albenex.pss.manager.logic.crs;

/**
 * Runs the download and import sweeps that turn CRS calls into import jobs.
 */
public interface CRSPollerController {
    void start();

    void shutdown();
}
