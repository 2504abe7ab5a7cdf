package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;

import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;

/**
 * An AudioSpecificConfig descriptor that writes the codec's extra data exactly as given, rather
 * than re-encoding parsed fields (which loses fields the library does not model). The fields are
 * still parsed, when possible, for readers.
 */
public class ExtraDataAudioSpecificConfig extends AudioSpecificConfig {

    /** The DecoderSpecificInfo descriptor tag. */
    private static final int TAG = 0x05;

    private final byte[] extraData;

    public ExtraDataAudioSpecificConfig(byte[] extraData) {
        this.extraData = extraData.clone();
        try {
            parseDetail(ByteBuffer.wrap(this.extraData));
        } catch (Exception | AssertionError e) {
            // the raw bytes are written regardless
        }
    }

    public byte[] getExtraData() {
        return extraData.clone();
    }

    private static int sizeFieldLength(int length) {
        int n = 1;
        while (length >= (1 << (7 * n)) && n < 4) {
            n++;
        }
        return n;
    }

    @Override
    public int getSize() {
        return 1 + sizeFieldLength(extraData.length) + extraData.length;
    }

    @Override
    public ByteBuffer serialize() {
        ByteBuffer out = ByteBuffer.allocate(getSize());
        out.put((byte) TAG);
        int n = sizeFieldLength(extraData.length);
        for (int i = n - 1; i >= 0; i--) {
            int b = (extraData.length >> (7 * i)) & 0x7f;
            if (i > 0) {
                b |= 0x80;
            }
            out.put((byte) b);
        }
        out.put(extraData);
        out.rewind();
        return out;
    }
}
