package com.albenex.pss.manager.webserver.rtsp.codec;

import io.netty.buffer.ByteBuf;

/**
 * MPEG-4 Part 2 (visual) video as carried over RTSP.
 */
public final class RtspMpeg4Part2Codec {

    /** Last byte of the VOP (video object plane) start code 00 00 01 B6. */
    private static final int VOP_START_CODE = 0xB6;

    private RtspMpeg4Part2Codec() {
    }

    /**
     * Whether the frame holds an intra-coded picture: its first VOP has vop_coding_type 0 (the top
     * two bits of the byte after the start code). The buffer's indexes are left unchanged.
     */
    public static boolean isIframe(ByteBuf frame) {
        int end = frame.writerIndex() - 5;
        for (int i = frame.readerIndex(); i <= end; i++) {
            if (frame.getByte(i) == 0 && frame.getByte(i + 1) == 0 && frame.getByte(i + 2) == 1
                    && (frame.getByte(i + 3) & 0xFF) == VOP_START_CODE) {
                return ((frame.getByte(i + 4) & 0xFF) >> 6) == 0;
            }
        }
        return false;
    }
}
