package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

/**
 * Makes decoders of burn-in subtitle samples. A sample is a 16-bit big-endian text length and
 * the UTF-8 text; a text that is a JSON object gives the field values by name. When the timecode
 * track says the samples carry field offsets, they follow the text, Golomb coded with the
 * track's parameter M: one code per field, the start of the field in the text less the start of
 * the field before it.
 */
public class BurninDecoderFactory {

    private static final Type FIELD_MAP = new TypeToken<Map<String, String>>() {}.getType();

    /** Decodes the burn-in samples of a recording with the given timecode track (or none). */
    public interface BurninDecoder {
        BurninMetadata decode(ByteBuffer frame) throws IOException;
    }

    public BurninDecoder create(ParsedTimecodeTrack track, BurninMetadataBuilder builder) {
        return frame -> decode(frame.duplicate(), track, builder);
    }

    private static BurninMetadata decode(ByteBuffer bb, ParsedTimecodeTrack track, BurninMetadataBuilder builder) throws IOException {
        if (bb.remaining() < 2) {
            return BurninMetadata.createEmpty();
        }
        int len = bb.getShort() & 0xffff;
        if (len > bb.remaining()) {
            throw new IOException("Burn-in text of " + len + " bytes runs past the sample");
        }
        byte[] textBytes = new byte[len];
        bb.get(textBytes);
        String text = new String(textBytes, StandardCharsets.UTF_8);
        while (text.endsWith("\0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.startsWith("{") && text.endsWith("}")) {
            try {
                Map<String, String> values = MetadataGsonBuilder.createSimpleGson().fromJson(text, FIELD_MAP);
                if (values != null) {
                    return builder.build(values, track);
                }
            } catch (JsonParseException e) {
                // not JSON after all: plain text
            }
        }
        if (track != null && track.info().containsFieldOffsets() && track.info().fieldOffsetsGolombM() > 0 && bb.hasRemaining()) {
            int[] offsets = readGolombOffsets(bb, track.fields().length, track.info().fieldOffsetsGolombM());
            if (offsets != null) {
                return builder.build(text, offsets, track);
            }
        }
        return builder.build(text, track);
    }

    /** Reads count Golomb codes (parameter m) of offset deltas; null when the bits run out. */
    static int[] readGolombOffsets(ByteBuffer bb, int count, int m) {
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        long totalBits = bytes.length * 8L;
        long bit = 0;
        int b = 32 - Integer.numberOfLeadingZeros(m - 1); // ceil(log2 m)
        int cutoff = (1 << b) - m;
        int[] offsets = new int[count];
        int previous = 0;
        for (int i = 0; i < count; i++) {
            int q = 0;
            while (true) {
                if (bit >= totalBits) {
                    return null;
                }
                if (bitAt(bytes, bit++) == 0) {
                    break;
                }
                q++;
            }
            int r = 0;
            if (b > 0) {
                if (bit + b - 1 > totalBits) {
                    return null;
                }
                for (int k = 0; k < b - 1; k++) {
                    r = (r << 1) | bitAt(bytes, bit++);
                }
                if (r >= cutoff) {
                    if (bit >= totalBits) {
                        return null;
                    }
                    r = ((r << 1) | bitAt(bytes, bit++)) - cutoff;
                }
            }
            previous += q * m + r;
            offsets[i] = previous;
        }
        return offsets;
    }

    private static int bitAt(byte[] bytes, long bit) {
        return (bytes[(int) (bit >>> 3)] >> (7 - (int) (bit & 7))) & 1;
    }
}
