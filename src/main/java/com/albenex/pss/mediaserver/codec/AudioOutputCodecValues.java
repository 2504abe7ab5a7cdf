package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

/**
 * The output of an audio encode (or passthrough): codec, sample rate, sample size, channels, bit
 * rate and the number of samples in each encoded frame (1 for PCM-like codecs, whose frames are
 * single samples).
 */
public class AudioOutputCodecValues {

    public final Codec outputCodec;
    public final int sampleRate;
    public final int bitsPerSample;
    public final int outputChannels;
    /** bits per second */
    public final int bitRate;
    public final int samplesPerFrame;

    public AudioOutputCodecValues(Codec outputCodec, int sampleRate, int bitsPerSample, int outputChannels, int bitRate,
            int samplesPerFrame) {
        this.outputCodec = outputCodec;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.outputChannels = outputChannels;
        this.bitRate = bitRate;
        this.samplesPerFrame = samplesPerFrame;
    }

    /** sample rates that AAC and MP3 encoders take */
    private static final int[] AAC_RATES = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};
    private static final int[] OPUS_RATES = {8000, 12000, 16000, 24000, 48000};

    /**
     * Works out the values of encoding the input to a codec, at the bit rate of the client's
     * quality. The source sample rate is kept where the codec takes it (otherwise 48 kHz), and at
     * most two channels are kept.
     * @return the values, or null when the codec cannot be encoded to
     */
    public static AudioOutputCodecValues compute(Codec outputCodec, AudioStreamMetadata input, ClientCodecParams clientParams) {
        if (outputCodec == null) {
            return null;
        }
        int channels = Math.max(1, Math.min(2, input.channels));
        int audioBitrate = PlayQualityCodecMapping.get(clientParams != null ? clientParams.quality : null).audioBitrate;
        switch (outputCodec) {
            case AAC:
                return new AudioOutputCodecValues(outputCodec, pickRate(input.sampleRate, AAC_RATES), 16, channels, audioBitrate, 1024);
            case MP3:
                return new AudioOutputCodecValues(outputCodec, pickRate(input.sampleRate, AAC_RATES), 16, channels, audioBitrate,
                        pickRate(input.sampleRate, AAC_RATES) >= 32000 ? 1152 : 576);
            case VORBIS:
                // Vorbis frames vary in length; 1024 is the long block that most frames use.
                return new AudioOutputCodecValues(outputCodec, input.sampleRate > 0 ? input.sampleRate : 48000, 16, channels,
                        audioBitrate, 1024);
            case OPUS:
                // 20 ms frames at 48 kHz.
                return new AudioOutputCodecValues(outputCodec, pickRate(input.sampleRate, OPUS_RATES), 16, channels, audioBitrate,
                        pickRate(input.sampleRate, OPUS_RATES) / 50);
            case PCM_S16LE: {
                int rate = input.sampleRate > 0 ? input.sampleRate : 48000;
                return new AudioOutputCodecValues(outputCodec, rate, 16, channels, rate * 16 * channels, 1);
            }
            case ULAW:
            case ALAW:
                return new AudioOutputCodecValues(outputCodec, 8000, 8, 1, 64000, 1);
            default:
                return null;
        }
    }

    /**
     * The values when the input is passed through unchanged.
     */
    public static AudioOutputCodecValues forPassthrough(AudioStreamMetadata input) {
        int bitRate = input.bps != null ? input.bps.intValue() : input.sampleRate * Math.max(8, input.sampleBits) * input.channels;
        return new AudioOutputCodecValues(input.codec, input.sampleRate, input.sampleBits, input.channels, bitRate,
                samplesPerFrameOf(input.codec, input.sampleRate));
    }

    private static int samplesPerFrameOf(Codec codec, int sampleRate) {
        switch (codec) {
            case AAC:
            case VORBIS:
                return 1024;
            case MP3:
                return sampleRate >= 32000 ? 1152 : 576;
            case MP2:
                return 1152;
            case AC3:
                return 1536;
            case OPUS:
                return Math.max(1, sampleRate / 50);
            default:
                return 1;
        }
    }

    private static int pickRate(int sourceRate, int[] allowed) {
        for (int rate : allowed) {
            if (rate == sourceRate) {
                return rate;
            }
        }
        return 48000;
    }

    @Override
    public String toString() {
        return "AudioOutputCodecValues{" + outputCodec + " " + sampleRate + "Hz " + outputChannels + "ch " + bitRate + "bps}";
    }
}
