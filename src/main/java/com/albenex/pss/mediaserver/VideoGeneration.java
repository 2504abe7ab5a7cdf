package com.albenex.pss.mediaserver;

import java.awt.Dimension;

/**
 * Values used when generating (encoding) video files, such as exports.
 */
public final class VideoGeneration {

    /**
     * Bits per second given to each pixel of the frame. The code names no value; 3 gives about
     * 6 Mbit/s for 1920x1080 and 2.8 Mbit/s for 1280x720, usual H.264 rates at 25-30 fps.
     */
    private static final int BITS_PER_PIXEL_PER_SECOND = 3;

    /** lowest default rate, for very small frames (a plain floor) */
    private static final int MIN_BIT_RATE = 250_000;

    private VideoGeneration() {
    }

    /**
     * The default H.264 bit rate (bits per second) for video of the given frame size.
     */
    public static int getVideoBitRate(Dimension resolution) {
        if (resolution == null) {
            return MIN_BIT_RATE;
        }
        long rate = (long) resolution.width * resolution.height * BITS_PER_PIXEL_PER_SECOND;
        return (int) Math.max(MIN_BIT_RATE, Math.min(Integer.MAX_VALUE, rate));
    }
}
