/*
 * Decodes one 32-bit MPEG audio frame header into version, layer, bitrate, sample rate, padding
 * and frame length. parse fills the public fields in place and returns false before assigning any
 * of them when a check fails, so a caller can test successive positions while scanning for frames.
 */
package com.albenex.pss.util.mp3;

/**
 * The facts in an MPEG audio (MP1/MP2/MP3) frame header (ISO/IEC 11172-3 and 13818-3).
 */
public class MpegAudioFrameInfo {

    private static final int[][] BITRATES_V1 = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448, -1},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, -1},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, -1},
    };
    private static final int[][] BITRATES_V2 = {
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256, -1},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, -1},
    };
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    /** 1 for MPEG-1, 2 for MPEG-2, 25 for MPEG-2.5. */
    public int version;
    /** 1, 2 or 3. */
    public int layer;
    public int bitrateKbps;
    public int sampleRate;
    public boolean padding;
    /** Length of the whole frame in bytes, header included. */
    public int frameSize;

    /** Reads a 4-byte frame header; false if it is not a valid one. */
    public boolean parse(int header) {
        // The top 11 bits must all be set. The unsigned shift keeps the sign bit from spoiling the
        // comparison.
        if ((header >>> 21) != 0x7ff) {
            return false;
        }
        int versionBits = (header >>> 19) & 3;
        int layerBits = (header >>> 17) & 3;
        int bitrateIndex = (header >>> 12) & 0xf;
        int rateIndex = (header >>> 10) & 3;
        if (versionBits == 1 || layerBits == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
            return false;
        }
        version = versionBits == 3 ? 1 : versionBits == 2 ? 2 : 25;
        layer = 4 - layerBits;
        padding = ((header >>> 9) & 1) == 1;
        bitrateKbps = (version == 1 ? BITRATES_V1 : BITRATES_V2)[layer - 1][bitrateIndex];
        // MPEG-2 halves and MPEG-2.5 quarters the MPEG-1 rates, so index 0 gives 44100, 22050 or
        // 11025 Hz.
        sampleRate = SAMPLE_RATES_V1[rateIndex] / (version == 1 ? 1 : version == 2 ? 2 : 4);
        int bps = bitrateKbps * 1000;
        // Layer 1 counts 4-byte slots, so padding adds 4 bytes here rather than 1.
        if (layer == 1) {
            frameSize = (12 * bps / sampleRate + (padding ? 1 : 0)) * 4;
        } else if (layer == 3 && version != 1) {
            frameSize = 72 * bps / sampleRate + (padding ? 1 : 0);
        } else {
            // For MPEG-1 layer 3 at 128 kbps and 44100 Hz, 144 * 128000 / 44100 gives 417 after
            // integer division, or 418 with padding.
            frameSize = 144 * bps / sampleRate + (padding ? 1 : 0);
        }
        return true;
    }
}
