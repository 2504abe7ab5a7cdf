package com.albenex.pss.manager.model;

import java.util.List;

/**
 * The video standards older recordings were tagged with, with the number stored for each and its
 * frame duration in 90 kHz ticks.
 */
public enum VideoStd {
    PAL(1, 3600),
    NTSC(2, 3003),
    DV_720P_25(3, 3600);

    public final int value;
    public final int mpegTicksPerFrame;

    VideoStd(int value, int mpegTicksPerFrame) {
        this.value = value;
        this.mpegTicksPerFrame = mpegTicksPerFrame;
    }

    public static List<VideoStd> getAll() {
        return List.of(values());
    }
}
