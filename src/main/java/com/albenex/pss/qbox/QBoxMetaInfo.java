package com.albenex.pss.qbox;

import java.nio.ByteBuffer;

/**
 * The 16 bytes of stream meta info that start the payload of a meta-info qbox, big-endian. For
 * video they are width, height, a reserved word and the frame duration in 90 kHz ticks; for audio
 * the sample rate, sample size in bits, channel count and a reserved word. Length-prefixed codec
 * configuration NALs follow.
 */
public class QBoxMetaInfo {

    /** Bytes of the fixed fields. */
    public static final int SIZE = 16;

    private final boolean video;
    private final boolean audio;
    private final long[] fields = new long[4];

    QBoxMetaInfo(QBoxHeader header, ByteBuffer payload) throws MalformedQBoxException {
        if (payload.remaining() < SIZE) {
            throw new MalformedQBoxException("Meta info shorter than " + SIZE + " bytes");
        }
        this.video = header.isVideo();
        this.audio = header.isAudio();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = payload.getInt() & 0xffffffffL;
        }
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public long getWidth() {
        return fields[0];
    }

    public long getHeight() {
        return fields[1];
    }

    /** Frame duration of video in 90 kHz ticks. */
    public long getFrameticks() {
        return fields[3];
    }

    public long getSampleRate() {
        return fields[0];
    }

    /** Bits per audio sample. */
    public long getSampleSize() {
        return fields[1];
    }

    public long getChannels() {
        return fields[2];
    }
}
