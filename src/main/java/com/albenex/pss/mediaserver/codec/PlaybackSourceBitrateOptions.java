package com.albenex.pss.mediaserver.codec;

/**
 * Whether transcoded playback may take its bit rate from the source video, and the highest bit
 * rate (bits per second) it may then use (keys playback.bitrate.useSource.*).
 */
public class PlaybackSourceBitrateOptions {

    public final boolean useSourceBitrate;
    public final int maximumBitrate;

    public PlaybackSourceBitrateOptions(boolean useSourceBitrate, int maximumBitrate) {
        this.useSourceBitrate = useSourceBitrate;
        this.maximumBitrate = maximumBitrate;
    }

    @Override
    public String toString() {
        return "PlaybackSourceBitrateOptions{useSource=" + useSourceBitrate + ", max=" + maximumBitrate + "}";
    }
}
