package com.albenex.pss.manager.export;

import java.awt.Dimension;

/**
 * The television standard of a DVD export: its frame size and frame rate.
 */
public enum TvNorm {
    PAL(new Dimension(720, 576), 25.0, "25"),
    NTSC(new Dimension(720, 480), 30000.0 / 1001.0, "30000/1001");

    private final Dimension resolution;
    private final double frameRate;
    private final String ffmpegFrameRate;

    TvNorm(Dimension resolution, double frameRate, String ffmpegFrameRate) {
        this.resolution = resolution;
        this.frameRate = frameRate;
        this.ffmpegFrameRate = ffmpegFrameRate;
    }

    public Dimension getResolution() {
        return new Dimension(resolution);
    }

    public double getFrameRate() {
        return frameRate;
    }

    public String getFfmpegFrameRate() {
        return ffmpegFrameRate;
    }

    /** the ffmpeg "-target" name prefix */
    public String getFfmpegTargetPrefix() {
        return name().toLowerCase();
    }
}
