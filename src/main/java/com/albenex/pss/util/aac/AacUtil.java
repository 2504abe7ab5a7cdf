package com.albenex.pss.util.aac;

import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;

/**
 * AAC helpers.
 */
public class AacUtil {

    private static final int AOT_SBR = 5;
    private static final int AOT_PS = 29;

    /**
     * The output sample rate and channel count of an AudioSpecificConfig (ISO/IEC 14496-3):
     * with SBR (HE-AAC) the extension sampling frequency; the given sample rate where the config
     * gives none. Null if neither gives a rate.
     */
    public static Mpeg4AudioConfig getAudioConfigFromExtraData(AudioSpecificConfig asc, int sampleRate) {
        Mpeg4AudioConfig config = new Mpeg4AudioConfig();
        int rate = asc.getSamplingFrequency();
        // An SBR extension signalled after the config counts only with its present flag (then the
        // extension rate is given); without it the extension type is set but no rate is.
        boolean sbr = asc.sbrPresentFlag || asc.getAudioObjectType() == AOT_SBR || asc.getAudioObjectType() == AOT_PS;
        if (sbr && asc.getExtensionSamplingFrequency() > 0) {
            rate = asc.getExtensionSamplingFrequency();
        }
        if (rate <= 0) {
            rate = sampleRate;
        }
        if (rate <= 0) {
            return null;
        }
        config.actual_sample_rate = rate;
        int channels = asc.getChannelConfiguration();
        config.channel_count = channels == 7 ? 8 : channels;
        if (asc.psPresentFlag && config.channel_count == 1) {
            config.channel_count = 2;
        }
        return config;
    }
}
