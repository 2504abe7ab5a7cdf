package com.albenex.pss.mediaserver.video;

/**
 * Describes whether a stream should be passed through or transcoded. If transcoded, also indicates the transcoding
 * mode.
 */
public enum AudioStreamChannelMode {
    /**
     * Only NORMAL allows passthrough; the two attenuated modes force transcoding.
     */
    NORMAL,                 // Normal stream; two audio sources
    RIGHT_ATTENUATED,       // Second channel is actually right audio source, and is attenuated (due to line gain)
    LEFT_ATTENUATED         // Presumed; first channel is actually left audio source (line gain)
}
