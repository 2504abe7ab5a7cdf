package com.albenex.pss.qbox;

import com.albenex.pss.manager.model.Codec;

/**
 * Maps between qbox sample stream types and codecs. The qbox sample types of the audio and video
 * codecs are the codecs' stored values (AAC 1, H.264 2, PCM 3, ..., H.265 19).
 */
public final class QBoxUtil {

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
}
