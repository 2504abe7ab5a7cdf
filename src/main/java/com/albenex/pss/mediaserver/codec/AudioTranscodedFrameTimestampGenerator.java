package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;

/**
 * Gives the timestamps of transcoded audio frames: the encoder's output frames are evenly spaced
 * (samples per frame / sample rate) from the adjusted encode start; the first
 * {@code discardEncodedFrameCount} frames and those after {@code outputFrameCount} are outside the
 * response ({@link #OUTSIDE}). Timestamps are made relative to the request start when asked.
 */
public class AudioTranscodedFrameTimestampGenerator {

    /** the timestamp of a frame that is not written */
    public static final double OUTSIDE = -1E09;

    private final AudioTranscodeTimingAdjustment timing;
    private final double frameSeconds;
    private final double requestStart;
    private final MediaRequestResponseBuilder.TimestampMode mode;
    private long frameIndex;

    public AudioTranscodedFrameTimestampGenerator(AudioTranscodeTimingAdjustment timing, AudioOutputCodecValues values,
            double requestStart, MediaRequestResponseBuilder.TimestampMode mode) {
        this.timing = timing;
        this.frameSeconds = values.sampleRate > 0 ? (double) Math.max(1, values.samplesPerFrame) / values.sampleRate : 0;
        this.requestStart = requestStart;
        this.mode = mode;
    }

    public synchronized double getNextFrameTimestamp() {
        long n = frameIndex++;
        if (n < timing.discardEncodedFrameCount) {
            return OUTSIDE;
        }
        long out = n - timing.discardEncodedFrameCount;
        if (timing.outputFrameCount >= 0 && out >= timing.outputFrameCount) {
            return OUTSIDE;
        }
        double t = timing.audioReadEncodeStart + n * frameSeconds;
        return mode == MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START ? t - requestStart : t;
    }
}
