package com.albenex.pss.mediaserver.video;

/**
 * Indicates what identifies a stream
 */
public enum AudioStreamPurpose {
    // Streams from pss_encoder
    INTERNAL_MIC("mic-int", "INTERNAL_MIC"),
    // Semantically continuous with pss_encoder, but this purpose is detected from the presence of an issue
    INTERNAL_MIC_AEC("mic-int-aec", "INTERNAL_MIC_AEC");

    /**
     * Indicates a source of audio from pss_encoder
     */
    private final String deviceInput;
    //TODO: figure out unique identification for internal microphone; STRINGS ARE FRAGILE
    private final String label;

    AudioStreamPurpose(String deviceInput, String label) {
        this.deviceInput = deviceInput;
        this.label = label;
    }

    public String label() {
        return this.label;
    }

    /**
     * Parses the purpose from a device input as reported by pss_encoder.
     * @param deviceInput The device_input field of the audio_register notification
     * @return The matching audio stream purpose, or null if no match.
     */
    public static AudioStreamPurpose fromDeviceInput(String deviceInput) {
        // A null input returns null rather than throwing, matching the no-match result.
        if (deviceInput == null)
            return null;
        for (AudioStreamPurpose p : AudioStreamPurpose.values()) {
            // Matching is exact and case-sensitive against deviceInput, not against label.
            if (p.deviceInput.equals(deviceInput))
                return p;
        }
        return null;
    }
}
