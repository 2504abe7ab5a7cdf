package com.albenex.pss.util.mpeg4part2;

/**
 * The codec extra data of an MPEG-4 Part 2 stream (its configuration headers), with the video
 * object layer header read from it (ISO/IEC 14496-2 6.2.3).
 */
public class Mpeg4Part2ExtraData {

    /** The VOL header, or null if the data has none that can be read (or not a rectangular one). */
    public final Mpeg4Part2VolHeader volHeader;

    public Mpeg4Part2ExtraData(byte[] extraData) {
        this.volHeader = extraData == null ? null : parseVol(extraData);
    }

    private static Mpeg4Part2VolHeader parseVol(byte[] d) {
        for (int i = 0; i + 4 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0xf0) == 0x20) {
                try {
                    return readVol(new Bits(d, i + 4));
                } catch (IndexOutOfBoundsException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static Mpeg4Part2VolHeader readVol(Bits b) {
        b.skip(1); // random_accessible_vol
        b.skip(8); // video_object_type_indication
        int verid = 1;
        if (b.read(1) == 1) { // is_object_layer_identifier
            verid = b.read(4);
            b.skip(3); // video_object_layer_priority
        }
        if (b.read(4) == 15) { // aspect_ratio_info: extended PAR
            b.skip(16);
        }
        if (b.read(1) == 1) { // vol_control_parameters
            b.skip(2); // chroma_format
            b.skip(1); // low_delay
            if (b.read(1) == 1) { // vbv_parameters
                b.skip(15 + 1 + 15 + 1 + 15 + 1 + 3 + 11 + 1 + 15 + 1);
            }
        }
        int shape = b.read(2);
        if (shape == 3 && verid != 1) {
            b.skip(4); // video_object_layer_shape_extension
        }
        b.skip(1); // marker
        int resolution = b.read(16); // vop_time_increment_resolution
        b.skip(1); // marker
        if (b.read(1) == 1) { // fixed_vop_rate
            int bits = 1;
            while ((1 << bits) < resolution) {
                bits++;
            }
            b.skip(bits);
        }
        if (shape != 0) {
            return null; // not rectangular: no size in the header
        }
        Mpeg4Part2VolHeader vol = new Mpeg4Part2VolHeader();
        b.skip(1); // marker
        vol.width = b.read(13);
        b.skip(1); // marker
        vol.height = b.read(13);
        return vol;
    }

    /** Big-endian bit reader. */
    private static class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] data, int byteOffset) {
            this.data = data;
            this.pos = byteOffset * 8;
        }

        int read(int n) {
            int v = 0;
            for (int i = 0; i < n; i++) {
                v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
                pos++;
            }
            return v;
        }

        void skip(int n) {
            if ((pos + n + 7) / 8 > data.length) {
                throw new IndexOutOfBoundsException();
            }
            pos += n;
        }
    }
}
