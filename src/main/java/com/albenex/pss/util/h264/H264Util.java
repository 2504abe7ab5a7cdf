package com.albenex.pss.util.h264;

import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange.ColorRange;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange.PixelFormat;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * H.264 helpers: splitting Annex B data into NAL units, length-prefixed framing, key frame
 * detection, facts from the SPS of codec extra data, and names of profiles and levels.
 */
public class H264Util {

    private static final Log LOG = Log.makeLog();

    private static final int NAL_IDR = 5;

    /** The NAL units of Annex B data (each without its start code). */
    public static List<ByteBuffer> parseAnnexBNalUnits(ByteBuffer data) {
        List<ByteBuffer> nals = new ArrayList<>();
        int start = data.position();
        int end = data.limit();
        int nalStart = -1;
        int i = start;
        while (i + 2 < end) {
            if (data.get(i) == 0 && data.get(i + 1) == 0 && data.get(i + 2) == 1) {
                if (nalStart >= 0) {
                    int nalEnd = i;
                    if (nalEnd > nalStart && data.get(nalEnd - 1) == 0) {
                        nalEnd--;
                    }
                    nals.add(slice(data, nalStart, nalEnd));
                }
                i += 3;
                nalStart = i;
            } else {
                i++;
            }
        }
        if (nalStart >= 0 && nalStart < end) {
            nals.add(slice(data, nalStart, end));
        }
        return nals;
    }

    private static ByteBuffer slice(ByteBuffer data, int from, int to) {
        ByteBuffer d = data.duplicate();
        d.limit(to);
        d.position(from);
        return d.slice();
    }

    /** The NAL units, each after its 4-byte big-endian length. */
    public static ByteBuf toLengthCodedBuffer(List<ByteBuffer> nals) {
        int size = 0;
        for (ByteBuffer n : nals) {
            size += 4 + n.remaining();
        }
        ByteBuf buf = Unpooled.buffer(size);
        for (ByteBuffer n : nals) {
            buf.writeInt(n.remaining());
            buf.writeBytes(n.duplicate());
        }
        return buf;
    }

    /** True if the length-coded frame holds an IDR picture. */
    public static boolean isIframe(ByteBuf lengthCodedNals) {
        int pos = lengthCodedNals.readerIndex();
        int end = lengthCodedNals.writerIndex();
        while (pos + 5 <= end) {
            int len = lengthCodedNals.getInt(pos);
            if (len <= 0) {
                break;
            }
            if ((lengthCodedNals.getByte(pos + 4) & 0x1f) == NAL_IDR) {
                return true;
            }
            pos += 4 + len;
        }
        return false;
    }

    private static H264Sps sps(byte[] codecData) {
        H264ExtraData ed = H264ExtraData.fromCodecExtraData(codecData);
        if (ed == null) {
            return null;
        }
        try {
            return ed.decodeSps();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Can't decode H.264 SPS: %s", e.getMessage());
            return null;
        }
    }

    /** The pixel format of the codec extra data's SPS; 8-bit 4:2:0 limited range if it can't be read. */
    public static PixelFormatAndRange computePixelFormat(byte[] codecData) {
        H264Sps sps = sps(codecData);
        return sps != null ? sps.computePixelFormat() : new PixelFormatAndRange(PixelFormat.YUV420P, ColorRange.TV);
    }

    /** The frame size of the codec extra data's SPS; the given size if it can't be read. */
    public static Dimension computeDimension(byte[] codecData, Dimension size) {
        H264Sps sps = sps(codecData);
        return sps != null ? new Dimension(sps.frameWidth, sps.frameHeight) : size;
    }

    /** The RFC 6381 codecs parameter of the stream, such as "avc1.64001F"; null without an SPS. */
    public static String getCodecString(H264ExtraData ed) {
        if (ed == null || !ed.hasSpsAndPps()) {
            return null;
        }
        return String.format("avc1.%02X%02X%02X", ed.getProfile(), ed.getConstraints(), ed.getLevel());
    }

    /** The name of a profile_idc, such as "High"; constraint_set1 makes Baseline "Constrained Baseline". */
    public static String profileToString(int profile, int constraints) {
        return switch (profile) {
            case 66 -> (constraints & 0x40) != 0 ? "Constrained Baseline" : "Baseline";
            case 77 -> "Main";
            case 88 -> "Extended";
            case 100 -> "High";
            case 110 -> "High 10";
            case 122 -> "High 4:2:2";
            case 244 -> "High 4:4:4 Predictive";
            case 44 -> "CAVLC 4:4:4 Intra";
            default -> "Profile " + profile;
        };
    }

    /** The name of a level_idc, such as "3.1"; level 11 with constraint_set3 is "1b". */
    public static String levelToString(int level, int constraints) {
        if (level == 9 || (level == 11 && (constraints & 0x10) != 0)) {
            return "1b";
        }
        return (level / 10) + "." + (level % 10);
    }
}
