package com.albenex.pss.qbox;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;

/**
 * Maps between qbox sample stream types and codecs. The qbox sample types of the audio and video
 * codecs are the codecs' stored values (AAC 1, H.264 2, PCM 3, ..., H.265 19).
 */
public final class QBoxUtil {

    /** Sample stream type of GPS (NMEA) subtitle samples. */
    public static final int SAMPLE_TYPE_GPS = 32;
    /** Sample stream type of burn-in subtitle samples (plain text or JSON). */
    public static final int SAMPLE_TYPE_BURN = 33;

    private QBoxUtil() {
    }

    /** The codec of a qbox sample stream type, or null when the type is no audio or video codec. */
    public static Codec getCodecFromSampleType(int sampleStreamType) {
        return Codec.forDbValue(sampleStreamType);
    }

    /** The qbox sample stream type that carries samples of the codec. */
    public static int getSampleTypeFromCodec(Codec codec) {
        return codec.dbValue();
    }

    /** The qbox sample stream type that carries subtitle samples of the purpose. */
    public static int getSampleTypeForSubtitlePurpose(SubtitleStreamPurpose purpose) {
        return purpose == SubtitleStreamPurpose.FULL_GPS ? SAMPLE_TYPE_GPS : SAMPLE_TYPE_BURN;
    }
}
