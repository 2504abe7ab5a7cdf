package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores whether a given audio stream is compatible with an audio output.
 * We consider an audio stream and audio output compatible if the stream has the same codec, channel count, and
 * sample rate as the output
 */
public class AudioBackStreamMetadata extends AudioStreamMetadata {
    public final int streamIdx;              // index of the audio stream on the manager
    public final int encodingIdx;            // index of the pss_encoder within the codeSamples entry in the audio config
    public final List<Integer> sampleRates = new ArrayList<>();


    public AudioBackStreamMetadata(int streamIdx, int encodingIdx, Codec codec, List<Integer> sampleRates, int channels) {
        // Sample rate and bits are passed as 0 because a back-stream supports a set of rates, held
        // in sampleRates instead.
        super(codec, 0, 0, channels, null, null);
        this.streamIdx = streamIdx;
        this.encodingIdx = encodingIdx;
        // The list is copied, so later changes to the caller's list do not affect this object; a
        // null list throws here.
        this.sampleRates.addAll(sampleRates);
    }

    /**
     * Test if an audio stream is compatible with this audio output.
     * The audio stream and output are compatible if their codec, sample rate and channel counts are the same.
     */
    public boolean isCompatible(AudioStreamMetadata m) {
        // Codecs are compared by identity, and the stream's single sample rate must appear in the
        // supported list; bits, codec data and gain are ignored.
        return this.codec == m.codec
                && this.sampleRates.contains(m.sampleRate)
                && this.channels == m.channels;
    }

    @Override
    public String toString() {
        return String.format("codec: %s, channels: %d, sampleRates: %s",
            this.codec.toString(),
            this.channels,
            this.sampleRates);
    }

}
