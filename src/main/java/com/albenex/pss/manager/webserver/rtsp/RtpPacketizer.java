package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.h264.H264ExtraData;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts the frames of one stream into RTP packets, in the payload format of its codec: H.264
 * (RFC 6184, single NAL units and FU-A fragments; frames are 4-byte length-coded NAL units, and the
 * parameter sets are sent before each key frame), MPEG-4 visual (RFC 6416), AAC (RFC 3640, AAC-hbr,
 * one access unit a packet) and G.711 (RFC 3551).
 */
public class RtpPacketizer {
    static final int MAX_PAYLOAD = 1400;
    private static final int HEADER = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Codec codec;
    private final int payloadType;
    private final int ssrc = RANDOM.nextInt();
    private final int timestampOffset = RANDOM.nextInt();
    private int seq = RANDOM.nextInt() & 0xffff;
    private List<ByteBuffer> parameterSets;
    private long lastTimestamp;
    private long packetCount;
    private long octetCount;

    public RtpPacketizer(Codec codec, int payloadType, byte[] codecData) {
        this.codec = codec;
        this.payloadType = payloadType;
        updateCodecData(codecData);
    }

    /** True for the codecs that can be sent. */
    public static boolean supports(Codec codec) {
        return codec == Codec.H264 || codec == Codec.MPEG4 || codec == Codec.AAC || codec == Codec.ULAW || codec == Codec.ALAW;
    }

    /** The static payload type of the codec (RFC 3551), or the given dynamic one. */
    public static int payloadTypeFor(Codec codec, int dynamic) {
        return codec == Codec.ULAW ? 0 : codec == Codec.ALAW ? 8 : dynamic;
    }

    public synchronized void updateCodecData(byte[] codecData) {
        if (codec == Codec.H264) {
            H264ExtraData ed = H264ExtraData.fromCodecExtraData(codecData);
            parameterSets = ed == null ? null : ed.getNals();
        }
    }

    public int getSsrc() {
        return ssrc;
    }

    /** The sequence number the next packet gets. */
    public synchronized int getNextSeq() {
        return seq;
    }

    public int toRtpTime(long timestamp) {
        return (int) (timestamp + timestampOffset);
    }

    /** The RTP time of the last frame sent. */
    public synchronized int getLastRtpTime() {
        return toRtpTime(lastTimestamp);
    }

    /** The packets of one frame; the frame buffer is read, not kept or released. */
    public synchronized List<ByteBuf> packetize(ByteBuf frame, long timestamp, boolean iframe) {
        lastTimestamp = timestamp;
        List<ByteBuf> out = new ArrayList<>();
        int rtpTime = toRtpTime(timestamp);
        switch (codec) {
            case H264: {
                List<ByteBuf> nals = new ArrayList<>();
                if (iframe && parameterSets != null) {
                    for (ByteBuffer ps : parameterSets) {
                        nals.add(Unpooled.wrappedBuffer(ps));
                    }
                }
                int pos = frame.readerIndex();
                int end = frame.writerIndex();
                while (pos + 4 <= end) {
                    int len = frame.getInt(pos);
                    pos += 4;
                    if (len <= 0 || pos + len > end) {
                        break;
                    }
                    int type = frame.getByte(pos) & 0x1f;
                    // Parameter sets in the frame replace those sent ahead of it; delimiters are not needed
                    if (type != 9 && !(iframe && parameterSets != null && (type == 7 || type == 8))) {
                        nals.add(frame.slice(pos, len));
                    }
                    pos += len;
                }
                for (int i = 0; i < nals.size(); i++) {
                    packetizeNal(out, nals.get(i), rtpTime, i == nals.size() - 1);
                }
                break;
            }
            case AAC: {
                ByteBuf au = frame.slice();
                if (au.readableBytes() > 7 && (au.getByte(0) & 0xff) == 0xff && (au.getByte(1) & 0xf0) == 0xf0) {
                    au.skipBytes((au.getByte(1) & 1) == 0 ? 9 : 7); // ADTS header
                }
                ByteBuf p = header(rtpTime, true, 4 + au.readableBytes());
                p.writeShort(16);
                p.writeShort(au.readableBytes() << 3);
                p.writeBytes(au);
                out.add(p);
                break;
            }
            default: {
                // MPEG-4 visual and G.711: the frame cut into pieces, the marker on the last
                ByteBuf data = frame.slice();
                while (data.isReadable()) {
                    int n = Math.min(MAX_PAYLOAD, data.readableBytes());
                    ByteBuf p = header(rtpTime, n == data.readableBytes() && codec == Codec.MPEG4, n);
                    p.writeBytes(data, n);
                    out.add(p);
                }
            }
        }
        for (ByteBuf p : out) {
            packetCount++;
            octetCount += p.readableBytes() - HEADER;
        }
        return out;
    }

    private void packetizeNal(List<ByteBuf> out, ByteBuf nal, int rtpTime, boolean lastOfFrame) {
        int len = nal.readableBytes();
        if (len <= MAX_PAYLOAD) {
            ByteBuf p = header(rtpTime, lastOfFrame, len);
            p.writeBytes(nal, nal.readerIndex(), len);
            out.add(p);
            return;
        }
        int nalHeader = nal.getByte(nal.readerIndex()) & 0xff;
        int pos = nal.readerIndex() + 1;
        int end = nal.writerIndex();
        boolean first = true;
        while (pos < end) {
            int n = Math.min(MAX_PAYLOAD - 2, end - pos);
            boolean last = pos + n == end;
            ByteBuf p = header(rtpTime, last && lastOfFrame, n + 2);
            p.writeByte((nalHeader & 0xe0) | 28); // FU indicator
            p.writeByte((first ? 0x80 : 0) | (last ? 0x40 : 0) | (nalHeader & 0x1f));
            p.writeBytes(nal, pos, n);
            out.add(p);
            pos += n;
            first = false;
        }
    }

    private ByteBuf header(int rtpTime, boolean marker, int payloadSize) {
        ByteBuf p = Unpooled.buffer(HEADER + payloadSize);
        p.writeByte(0x80);
        p.writeByte((marker ? 0x80 : 0) | payloadType);
        p.writeShort(seq);
        seq = (seq + 1) & 0xffff;
        p.writeInt(rtpTime);
        p.writeInt(ssrc);
        return p;
    }

    /**
     * An RTCP sender report (RFC 3550 section 6.4.1) tying the last frame's RTP time to the wall
     * clock, from which receivers line up audio and video.
     */
    public synchronized ByteBuf senderReport(long lastFrameWallMillis) {
        ByteBuf p = Unpooled.buffer(28);
        p.writeByte(0x80);
        p.writeByte(200);
        p.writeShort(6);
        p.writeInt(ssrc);
        long ntpSeconds = lastFrameWallMillis / 1000 + 2208988800L;
        long fraction = ((lastFrameWallMillis % 1000) << 32) / 1000;
        p.writeInt((int) ntpSeconds);
        p.writeInt((int) fraction);
        p.writeInt(toRtpTime(lastTimestamp));
        p.writeInt((int) packetCount);
        p.writeInt((int) octetCount);
        return p;
    }
}
