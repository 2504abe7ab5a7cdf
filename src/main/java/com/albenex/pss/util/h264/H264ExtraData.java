package com.albenex.pss.util.h264;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

/**
 * The parameter sets (SPS and PPS NAL units) of an H.264 stream: the codec extra data of the
 * server's video metadata. That extra data is an AVC decoder configuration record (the body of
 * an MP4 avcC box); Annex B data (NAL units after start codes) is also read.
 */
public class H264ExtraData {

    static final int NAL_SPS = 7;
    static final int NAL_PPS = 8;

    private final List<ByteBuffer> sps = new ArrayList<>();
    private final List<ByteBuffer> pps = new ArrayList<>();

    private H264ExtraData() {
    }

    private static byte[] bytes(ByteBuffer bb) {
        ByteBuffer d = bb.duplicate();
        byte[] b = new byte[d.remaining()];
        d.get(b);
        return b;
    }

    private void add(ByteBuffer nal) {
        if (!nal.hasRemaining()) {
            return;
        }
        int type = nal.get(nal.position()) & 0x1f;
        if (type == NAL_SPS) {
            sps.add(ByteBuffer.wrap(bytes(nal)));
        } else if (type == NAL_PPS) {
            pps.add(ByteBuffer.wrap(bytes(nal)));
        }
    }

    /** The parameter sets among the NAL units (without start codes or lengths); null if there are none. */
    public static H264ExtraData fromNals(List<ByteBuffer> nals) {
        if (nals == null) {
            return null;
        }
        H264ExtraData ed = new H264ExtraData();
        for (ByteBuffer nal : nals) {
            ed.add(nal);
        }
        return ed.sps.isEmpty() && ed.pps.isEmpty() ? null : ed;
    }

    /** As {@link #fromNals(List)}, from Netty buffers (whose reader index is left as it is). */
    public static H264ExtraData fromByteBufNals(List<ByteBuf> nals) {
        if (nals == null) {
            return null;
        }
        List<ByteBuffer> list = new ArrayList<>();
        for (ByteBuf b : nals) {
            if (b != null) {
                byte[] data = new byte[b.readableBytes()];
                b.getBytes(b.readerIndex(), data);
                list.add(ByteBuffer.wrap(data));
            }
        }
        return fromNals(list);
    }

    /**
     * Reads codec extra data: an AVC decoder configuration record, or Annex B NAL units; null for
     * missing or unreadable data.
     */
    public static H264ExtraData fromCodecExtraData(byte[] data) {
        if (data == null || data.length < 4) {
            return null;
        }
        if (data[0] == 0 && data[1] == 0 && (data[2] == 1 || (data[2] == 0 && data[3] == 1))) {
            return fromNals(H264Util.parseAnnexBNalUnits(ByteBuffer.wrap(data)));
        }
        try {
            ByteBuffer bb = ByteBuffer.wrap(data);
            if (bb.get() != 1) {
                return null; // configurationVersion
            }
            bb.position(5);
            int numSps = bb.get() & 0x1f;
            List<ByteBuffer> nals = new ArrayList<>();
            for (int i = 0; i < numSps; i++) {
                int len = bb.getShort() & 0xffff;
                nals.add(ByteBuffer.wrap(data, bb.position(), len).slice());
                bb.position(bb.position() + len);
            }
            int numPps = bb.get() & 0xff;
            for (int i = 0; i < numPps; i++) {
                int len = bb.getShort() & 0xffff;
                nals.add(ByteBuffer.wrap(data, bb.position(), len).slice());
                bb.position(bb.position() + len);
            }
            return fromNals(nals);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean hasSpsAndPps() {
        return !sps.isEmpty() && !pps.isEmpty();
    }

    /** The SPS and then the PPS NAL units. */
    public List<ByteBuffer> getNals() {
        List<ByteBuffer> nals = new ArrayList<>();
        for (ByteBuffer b : sps) {
            nals.add(b.duplicate());
        }
        for (ByteBuffer b : pps) {
            nals.add(b.duplicate());
        }
        return nals;
    }

    private int spsByte(int index) {
        ByteBuffer s = sps.get(0);
        return s.remaining() > index ? s.get(s.position() + index) & 0xff : 0;
    }

    /** profile_idc of the first SPS. */
    public int getProfile() {
        return sps.isEmpty() ? 0 : spsByte(1);
    }

    /** The constraint flags byte of the first SPS. */
    int getConstraints() {
        return sps.isEmpty() ? 0 : spsByte(2);
    }

    /** level_idc of the first SPS. */
    public int getLevel() {
        return sps.isEmpty() ? 0 : spsByte(3);
    }

    /** The first SPS decoded; null if there is none. */
    public H264Sps decodeSps() throws IOException {
        return sps.isEmpty() ? null : new H264Sps(sps.get(0).duplicate());
    }

    /** The codec extra data: an AVC decoder configuration record. */
    public byte[] toExtraData() {
        ByteBuffer avcc = toMp4Avcc();
        return avcc == null ? null : bytes(avcc);
    }

    /** The AVC decoder configuration record (avcC box body), with 4-byte NAL lengths; null without an SPS. */
    public ByteBuffer toMp4Avcc() {
        if (sps.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1); // configurationVersion
        out.write(getProfile());
        out.write(getConstraints());
        out.write(getLevel());
        out.write(0xfc | 3); // lengthSizeMinusOne = 3
        out.write(0xe0 | sps.size());
        for (ByteBuffer s : sps) {
            byte[] b = bytes(s);
            out.write(b.length >> 8);
            out.write(b.length);
            out.writeBytes(b);
        }
        out.write(pps.size());
        for (ByteBuffer p : pps) {
            byte[] b = bytes(p);
            out.write(b.length >> 8);
            out.write(b.length);
            out.writeBytes(b);
        }
        return ByteBuffer.wrap(out.toByteArray());
    }

    /** The SPS and PPS, each after its 4-byte big-endian length, as a qbox meta info sample carries them. */
    public byte[] toQboxMetaInfoNal() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ByteBuffer nal : getNals()) {
            byte[] b = bytes(nal);
            out.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
            out.writeBytes(b);
        }
        return out.toByteArray();
    }
}
