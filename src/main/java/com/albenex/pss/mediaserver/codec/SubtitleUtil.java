package com.albenex.pss.mediaserver.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Subtitle samples of the MP4 subtitle (tx3g, 3GPP timed text) tracks: a 16-bit big-endian byte
 * length followed by the UTF-8 text.
 */
public final class SubtitleUtil {

    /** the most text bytes the 16-bit length can carry */
    static final int MAX_TEXT_BYTES = 0xFFFF;

    private SubtitleUtil() {
    }

    /**
     * Makes the sample for a subtitle text; null gives an empty subtitle, and text too long for
     * the length field is cut at a character boundary.
     */
    public static ByteBuffer subtitleStringToSample(String text) {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        if (length > MAX_TEXT_BYTES) {
            length = MAX_TEXT_BYTES;
            // step back over UTF-8 continuation bytes so no character is split
            while (length > 0 && (bytes[length] & 0xC0) == 0x80) {
                length--;
            }
        }
        ByteBuffer sample = ByteBuffer.allocate(2 + length);
        sample.putShort((short) length);
        sample.put(bytes, 0, length);
        sample.flip();
        return sample;
    }
}
