package com.albenex.pss.mediaserver.codec;

/**
 * Supplies the automatic gain control filter for two-way audio; an override from the settings
 * (twoWayAudio agc filter) replaces the built-in one.
 */
public class AgcFilterGenerator {

    private final String override;

    public AgcFilterGenerator(String override) {
        this.override = (override == null || override.trim().isEmpty()) ? null : override.trim();
    }

    public String getOverride() {
        return override;
    }
}
