/*
 * Describes the format of one audio stream (codec, sample rate, bit depth, channel count,
 * codec-specific bytes, channel mode and label) and carries two mutable extras, bps and maxGain.
 * Each constructor funnels into the full one, which defaults a missing channel mode to NORMAL and
 * a missing label to null. Other code compares instances with isEqual, asks canPassthrough before
 * copying the stream unchanged, and turns a stream label into a channel mode with
 * getAudioChannelMode.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.ObjectUtil;

import java.util.Arrays;

/**
 * Whether the given audio stream is pass through or transcode, and relevant metadata for the stream
 */
public class AudioStreamMetadata {
    public final Codec codec;
    public final int sampleRate;
    public final int sampleBits;
    public final int channels;
    public final byte[] codecData;
    public final AudioStreamChannelMode channelMode;
    /**
     * Left null by every constructor, so it stays null until setBps is called.
     */
    public Double bps;
    public Double maxGain;

    public final String streamLabel;

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels,
            byte[] codecData, Double maxGain) {
        this(codec, sampleRate, sampleBits, channels, AudioStreamChannelMode.NORMAL, codecData, maxGain, null);
    }

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels,
            AudioStreamChannelMode channelMode, byte[] codecData, Double maxGain) {
        this(codec, sampleRate, sampleBits, channels, channelMode, codecData, maxGain, null);
    }

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels,
            byte[] codecData, Double maxGain, String streamLabel) {
        this(codec, sampleRate, sampleBits, channels, AudioStreamChannelMode.NORMAL, codecData, maxGain, streamLabel);
    }

    public AudioStreamMetadata(Codec codec, int sampleRate, int sampleBits, int channels,
            AudioStreamChannelMode channelMode, byte[] codecData, Double maxGain, String streamLabel) {
        this.codec = codec;
        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.channels = channels;
        // A null channel mode is coerced to NORMAL, so canPassthrough and switch statements on
        // channelMode never see null.
        this.channelMode = (channelMode == null ? AudioStreamChannelMode.NORMAL : channelMode);
        this.codecData = codecData;
        this.maxGain = maxGain;

        this.streamLabel = streamLabel;
    }

    public void setBps(double bps) {
        this.bps = bps;
    }

    /**
     * channelMode, streamLabel and bps are left out, so two streams that differ only in those
     * compare equal; codecData is compared by content, not by reference.
     */
    protected boolean isEqual(AudioStreamMetadata o) {
        return o.codec == codec
            && o.sampleRate == sampleRate
            && o.sampleBits == sampleBits
            && o.channels == channels
            && Arrays.equals(o.codecData, codecData)
            && ObjectUtil.areEqual(o.maxGain, maxGain);
    }

    public boolean canPassthrough() {
        //TODO: update the emitter when we add multichannel support
        return this.channelMode == AudioStreamChannelMode.NORMAL;
    }

    /**
     * Only these four exact, case-sensitive labels give a non-normal mode; null or any other label
     * returns NORMAL, because equals is called on the literal.
     */
    public static AudioStreamChannelMode getAudioChannelMode(String streamLabel) {
        // Returns the non-standard channel modes. Default of normal.
        if ("Ii".equals(streamLabel) || "Uu".equals(streamLabel))
            return AudioStreamChannelMode.RIGHT_ATTENUATED;

        if ("iI".equals(streamLabel) || "uU".equals(streamLabel))
            return AudioStreamChannelMode.LEFT_ATTENUATED;

        return AudioStreamChannelMode.NORMAL;
    }
}
