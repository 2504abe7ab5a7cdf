package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;

import java.awt.Dimension;
import java.util.Collection;

/**
 * The display aspect ratios a DVD can carry.
 */
public enum AspectRatio {
    RATIO_4_3(4, 3),
    RATIO_16_9(16, 9);

    private final int width;
    private final int height;

    AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public double getValue() {
        return (double) width / height;
    }

    /** the ratio as "w:h", as ffmpeg's setdar and -aspect take it */
    public String getFfmpegValue() {
        return width + ":" + height;
    }

    public Dimension asDimension() {
        return new Dimension(width, height);
    }

    /** The ratio nearest to the video's display shape; 4:3 when its size is unknown. */
    public static AspectRatio getNearest(VideoFile video) {
        Dimension d = video.getDisplaySize();
        if (d == null || d.width <= 0 || d.height <= 0) {
            return RATIO_4_3;
        }
        double r = (double) d.width / d.height;
        return Math.abs(r - RATIO_16_9.getValue()) < Math.abs(r - RATIO_4_3.getValue()) ? RATIO_16_9 : RATIO_4_3;
    }

    /** The ratio most of the videos have (16:9 on a tie, 4:3 when there are none). */
    public static AspectRatio getCommon(Collection<AspectRatio> ratios) {
        long wide = ratios.stream().filter(r -> r == RATIO_16_9).count();
        long narrow = ratios.size() - wide;
        if (ratios.isEmpty()) {
            return RATIO_4_3;
        }
        return wide >= narrow ? RATIO_16_9 : RATIO_4_3;
    }
}
