package com.albenex.pss.ivr.recorder;

import java.util.concurrent.TimeUnit;

/**
 * Produces the overlay text for a frame and declares which sensors and gauges that text reads.
 */
public interface BurninFormat {
    String generateBurninText(BurninGenerator generator);

    /**
     * Its sensor and gauge order fixes the array indices used in BurninSensorState.
     */
    BurninFormatSensorCollection getSensors();

    /** @return null if the burnin content does not change over time */
    TimeUnit getTimeDisplayChangeInterval();
}
