/*
 * Audio stream metadata extended with an RTP clock rate and an optional factory that builds a
 * depacketizer tied to a given timestamp conditioner.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.Objects;
import java.util.function.Function;

public class RtspAudioStreamMetadata extends AudioStreamMetadata {
    private final Function<StreamTimestampConditioner,RtpDepacketizer> depacketizerFactory;
    public final int clock;

    public RtspAudioStreamMetadata(AudioStreamMetadata asm, int clock, Function<StreamTimestampConditioner,RtpDepacketizer> depacketizerFactory) {
        super(asm.codec, asm.sampleRate, asm.sampleBits, asm.channels, asm.channelMode, asm.codecData, asm.maxGain);
        this.clock = clock;
        this.depacketizerFactory = depacketizerFactory;
    }
    
    /**
     * Applies the factory anew on each call, and returns null when no factory was supplied.
     */
    public RtpDepacketizer createDepacketizer(StreamTimestampConditioner tscond) {
        return (depacketizerFactory != null) ? depacketizerFactory.apply(tscond) : null;
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality adds the clock to the base fields; the depacketizer factory plays no part in
        // equals or hashCode.
        return o instanceof RtspAudioStreamMetadata && isEqual((RtspAudioStreamMetadata)o);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(clock, super.hashCode());
    }

    private boolean isEqual(RtspAudioStreamMetadata o) {
        return o.clock == clock && super.isEqual(o);
    }
    
    @Override
    public String toString() {
        // For example, codec X with clock 48000, 44100 Hz, 16 bits and 2 channels prints "X
        // 48000-44100-16-2".
        return codec + " " + clock + "-" + sampleRate + "-" + sampleBits + "-" + channels;
    }
}
