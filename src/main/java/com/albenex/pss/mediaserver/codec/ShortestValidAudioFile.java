package com.albenex.pss.mediaserver.codec;

/**
 * The smallest playable audio files, for responses that must hold valid audio but have none.
 */
public final class ShortestValidAudioFile {

    /**
     * One silent MPEG-1 Layer III frame: 32 kbit/s, 48 kHz, mono, no CRC, so 144 * 32000 / 48000 =
     * 96 bytes. After the 4-byte header every bit is zero: the side information gives
     * main_data_begin 0 and no coded bits, which decodes as 24 ms of silence.
     */
    public static final byte[] MP3_DATA = createMp3Frame();

    private ShortestValidAudioFile() {
    }

    private static byte[] createMp3Frame() {
        byte[] frame = new byte[96];
        frame[0] = (byte) 0xFF; // sync
        frame[1] = (byte) 0xFB; // sync, MPEG-1, Layer III, no CRC
        frame[2] = (byte) 0x14; // bit rate index 1 (32 kbit/s), sample rate index 1 (48 kHz), no padding
        frame[3] = (byte) 0xC0; // mono
        return frame;
    }
}
