/*
 * Recorder profile metadata whose pre-start time may be stored in seconds or in minutes.
 */
package com.albenex.pss.manager.metadata;

public class RecorderProfileMetadata extends ReferenceableMetadata {

    private int preStartMinutes;
    private int preStartSeconds;

    protected RecorderProfileMetadata() {
    }

    public int getPreStartSeconds() {
        // A positive seconds value wins. Otherwise minutes are converted, so 0 seconds and 2
        // minutes give 120.
        return (preStartSeconds > 0) ? preStartSeconds : 60 * preStartMinutes;
    }
}
