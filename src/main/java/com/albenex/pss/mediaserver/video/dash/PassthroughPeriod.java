package com.albenex.pss.mediaserver.video.dash;

/**
 * A stretch of a recording in a DASH manifest: either stored segments that can be sent as they
 * are, or a blank gap.
 */
public class PassthroughPeriod {

    public enum PassthroughPeriodType {
        /**
         * Stored video and audio segments.
         */
        PASSTHROUGH,
        /**
         * Stored video segments, with no audio passed through.
         */
        PASSTHROUGH_VIDEO_ONLY,
        /**
         * No media: a gap in the recording.
         */
        BLANK
    }

    public PassthroughPeriodType type;
    /**
     * Length in seconds.
     */
    public double duration;

    public PassthroughPeriod(PassthroughPeriodType type, double duration) {
        this.type = type;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return type + " " + duration + "s";
    }
}
