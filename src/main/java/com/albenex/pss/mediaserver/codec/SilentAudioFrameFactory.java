package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.nio.ByteBuffer;

/**
 * Makes silent audio for responses that need an audio track where the source has none.
 */
public final class SilentAudioFrameFactory {

    /**
     * AudioSpecificConfig of AAC-LC (object type 2), 48 kHz (frequency index 3), mono (channel
     * configuration 1): 00010 0011 0001 000.
     */
    private static final byte[] AAC_LC_48K_MONO_CONFIG = {0x11, (byte) 0x88};

    /**
     * A raw AAC-LC mono frame of silence: one single channel element with a global gain and no
     * scale factor bands (max_sfb 0, so no spectral data), then the END element:
     * 000 0000 10100000 0 00 1 000000 0 0 0 0 111.
     */
    private static final byte[] AAC_LC_MONO_SILENT_FRAME = {0x01, 0x40, 0x20, 0x07};

    private SilentAudioFrameFactory() {
    }

    /**
     * Metadata of a 48 kHz mono AAC-LC track, matching {@link #getSilentFrame}.
     */
    public static AudioStreamMetadata createDummyAacAudioMeta() {
        return new AudioStreamMetadata(Codec.AAC, 48000, 16, 1, AAC_LC_48K_MONO_CONFIG.clone(), null);
    }

    /**
     * One frame (1024 samples) of silence for the given track; only mono AAC is made.
     */
    public static ByteBuffer getSilentFrame(AudioStreamMetadata meta) {
        if (meta.codec != Codec.AAC || meta.channels != 1) {
            throw new IllegalArgumentException("no silent frame for " + meta.codec + " with " + meta.channels + " channels");
        }
        return ByteBuffer.wrap(AAC_LC_MONO_SILENT_FRAME.clone());
    }
}
