package com.albenex.pss.qbox;

/**
 * One NAL unit (or, for audio, one codec configuration block) carried in the payload of a qbox,
 * without its start code or length prefix.
 */
public class QBoxNal {
    private final byte[] data;

    public QBoxNal(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
