/*
 * Strips emulation prevention bytes from a NAL unit's payload once, at construction, then hands
 * out its bits most significant first through one cursor that each read advances. Fixed-width and
 * Exp-Golomb reads are built on the one-bit read, which throws IOException past the end.
 */
package com.albenex.pss.util.h264;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the bits of an H.264/H.265 RBSP (emulation prevention bytes removed), including
 * Exp-Golomb codes.
 */
class BitReader {

    private final byte[] data;
    private int bitPos;

    /** Reads the NAL unit's payload after its header of headerBytes bytes. */
    BitReader(ByteBuffer nal, int headerBytes) {
        ByteBuffer bb = nal.duplicate();
        byte[] raw = new byte[bb.remaining()];
        bb.get(raw);
        byte[] out = new byte[raw.length];
        int n = 0;
        int zeros = 0;
        for (int i = headerBytes; i < raw.length; i++) {
            byte b = raw[i];
            // A 3 after two zero bytes is dropped and the count reset, so 00 00 03 01 yields 00 00
            // 01.
            if (zeros >= 2 && b == 3) {
                zeros = 0;
                continue;
            }
            out[n++] = b;
            zeros = b == 0 ? zeros + 1 : 0;
        }
        this.data = java.util.Arrays.copyOf(out, n);
    }

    int bit() throws IOException {
        if (bitPos >= data.length * 8) {
            throw new IOException("Unexpected end of parameter set");
        }
        // bitPos >> 3 picks the byte; 7 - (bitPos & 7) picks the bit within it.
        int b = (data[bitPos >> 3] >> (7 - (bitPos & 7))) & 1;
        bitPos++;
        return b;
    }

    boolean flag() throws IOException {
        return bit() == 1;
    }

    int bits(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | bit();
        }
        return v;
    }

    void skip(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            bit();
        }
    }

    /** An unsigned Exp-Golomb code, ue(v). */
    int ue() throws IOException {
        int zeros = 0;
        while (bit() == 0) {
            zeros++;
            if (zeros > 31) {
                throw new IOException("Bad Exp-Golomb code");
            }
        }
        // With k leading zeros the value is 2^k - 1 plus the next k bits: 00101 gives 3 + 1 = 4.
        return (int) ((1L << zeros) - 1 + (zeros == 0 ? 0 : bits(zeros) & 0xffffffffL));
    }

    /** A signed Exp-Golomb code, se(v). */
    int se() throws IOException {
        int k = ue();
        // Odd codes become positive, even ones zero or negative: 1 → 1, 2 → -1, 3 → 2.
        return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
    }
}
