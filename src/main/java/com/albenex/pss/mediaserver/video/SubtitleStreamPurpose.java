package com.albenex.pss.mediaserver.video;

/**
 * What a subtitle stream in a recording carries. The ordinal names the stream in QBox files
 * (SUBTITLE_BASE_SID + ordinal), so the order must not change; the frame flag bit of each purpose
 * is given by getFrameFlag.
 */
public enum SubtitleStreamPurpose {
    /**
     * Text burnt into the picture.
     */
    SIMPLE_BURN_IN(0x04),
    /**
     * Full GPS data, not shown.
     */
    FULL_GPS(0x08),
    /**
     * Burn-in data as JSON, formatted at playback.
     */
    JSON_BURN_IN(0x10);

    private final int frameFlag;

    SubtitleStreamPurpose(int frameFlag) {
        this.frameFlag = frameFlag;
    }

    /**
     * The bit that selects this stream in read-frame flags.
     */
    public int getFrameFlag() {
        return frameFlag;
    }
}
