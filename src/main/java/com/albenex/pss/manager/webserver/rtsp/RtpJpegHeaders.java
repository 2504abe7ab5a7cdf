package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * The JPEG headers an RTP JPEG receiver (RFC 2435) puts in front of the scan data of a frame,
 * which the packets leave out: the quantization tables (from the Q factor, or as sent in band),
 * the frame and scan headers, and the standard Huffman tables (ITU T.81 Annex K).
 */
final class RtpJpegHeaders {

    private RtpJpegHeaders() {
    }

    /** Zigzag position to natural (row-major) position of the 8x8 coefficients. */
    private static final int[] ZIGZAG = new int[64];

    static {
        int i = 0;
        for (int s = 0; s < 15; s++) {
            for (int k = 0; k <= s; k++) {
                int row = (s % 2 == 0) ? s - k : k;
                int col = s - row;
                if (row < 8 && col < 8) {
                    ZIGZAG[i++] = row * 8 + col;
                }
            }
        }
    }

    /**
     * The luma and chroma quantization tables, in zigzag order, for a Q factor of 1 to 99: the
     * example tables of ITU T.81 Annex K scaled as RFC 2435 Appendix A does.
     */
    static byte[] makeTables(int q) {
        int factor = Math.max(1, Math.min(99, q));
        int scale = q < 50 ? 5000 / factor : 200 - factor * 2;
        int[] luma = JPEGQTable.K1Luminance.getTable();
        int[] chroma = JPEGQTable.K2Chrominance.getTable();
        byte[] tables = new byte[128];
        for (int i = 0; i < 64; i++) {
            int lq = (luma[ZIGZAG[i]] * scale + 50) / 100;
            int cq = (chroma[ZIGZAG[i]] * scale + 50) / 100;
            tables[i] = (byte) Math.max(1, Math.min(255, lq));
            tables[64 + i] = (byte) Math.max(1, Math.min(255, cq));
        }
        return tables;
    }

    /**
     * Writes the headers of one frame, from start of image to start of scan.
     *
     * @param type the RTP JPEG type: 0 for 4:2:2 and 1 for 4:2:0 sampling (64 and 65 with restart
     *     markers)
     * @param tables the quantization tables, one after the other (64 bytes each, or 128 for a
     *     table whose bit in precision is set)
     * @param dri the restart interval, 0 for none
     */
    static void write(ByteBuf out, int type, int width, int height, byte[] tables, int precision, int dri) {
        out.writeShort(0xffd8);

        int pos = 0;
        for (int id = 0; pos < tables.length && id < 2; id++) {
            boolean wide = (precision & (1 << id)) != 0;
            int size = wide ? 128 : 64;
            if (pos + size > tables.length) {
                break;
            }
            out.writeShort(0xffdb);
            out.writeShort(3 + size);
            out.writeByte((wide ? 0x10 : 0) | id);
            out.writeBytes(tables, pos, size);
            pos += size;
        }

        if (dri != 0) {
            out.writeShort(0xffdd);
            out.writeShort(4);
            out.writeShort(dri);
        }

        out.writeShort(0xffc0);
        out.writeShort(17);
        out.writeByte(8);
        out.writeShort(height);
        out.writeShort(width);
        out.writeByte(3);
        out.writeByte(0);
        out.writeByte((type & 0x3f) == 0 ? 0x21 : 0x22);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0x11);
        out.writeByte(1);
        out.writeByte(2);
        out.writeByte(0x11);
        out.writeByte(1);

        writeHuffmanTable(out, JPEGHuffmanTable.StdDCLuminance, 0x00);
        writeHuffmanTable(out, JPEGHuffmanTable.StdACLuminance, 0x10);
        writeHuffmanTable(out, JPEGHuffmanTable.StdDCChrominance, 0x01);
        writeHuffmanTable(out, JPEGHuffmanTable.StdACChrominance, 0x11);

        out.writeShort(0xffda);
        out.writeShort(12);
        out.writeByte(3);
        out.writeByte(0);
        out.writeByte(0x00);
        out.writeByte(1);
        out.writeByte(0x11);
        out.writeByte(2);
        out.writeByte(0x11);
        out.writeByte(0);
        out.writeByte(63);
        out.writeByte(0);
    }

    private static void writeHuffmanTable(ByteBuf out, JPEGHuffmanTable table, int classAndId) {
        short[] lengths = table.getLengths();
        short[] values = table.getValues();
        out.writeShort(0xffc4);
        out.writeShort(3 + 16 + values.length);
        out.writeByte(classAndId);
        for (int i = 0; i < 16; i++) {
            out.writeByte(i < lengths.length ? lengths[i] : 0);
        }
        for (short v : values) {
            out.writeByte(v);
        }
    }
}
