/*
 * Video stream metadata that also carries the RTP clock rate and an optional factory that builds a
 * depacketizer for the stream, given a timestamp conditioner. The clock takes part in equality and
 * hashing, while the factory does not.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.util.Objects;
import java.util.function.Function;

/**
 * Video metadata with an RTP clock rate added, plus an optional factory for a depacketizer of that
 * stream.
 */
public class RtspVideoStreamMetadata extends VideoStreamMetadata {
    private final Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory;
    public final int clock;

    public RtspVideoStreamMetadata(VideoStreamMetadata vsm, int clock, Function<StreamTimestampConditioner, RtpDepacketizer> depacketizerFactory) {
        super(vsm);
        this.clock = clock;
        this.depacketizerFactory = depacketizerFactory;
    }

    /**
     * Builds a new depacketizer on each call; returns null when the metadata was made without a
     * factory.
     */
    public RtpDepacketizer createDepacketizer(StreamTimestampConditioner tscond) {
        return (depacketizerFactory != null) ? depacketizerFactory.apply(tscond) : null;
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same clock and equal base metadata are equal even if their
        // depacketizer factories differ.
        return o instanceof RtspVideoStreamMetadata && ((RtspVideoStreamMetadata) o).clock == clock && isEqual((RtspVideoStreamMetadata) o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clock, codec, frameSize, fps);
    }

    @Override
    public String toString() {
        return super.toString() + " clock " + clock;
    }
}
