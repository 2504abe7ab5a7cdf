/*
 * Turns the RTP packets of one stream into whole frames for one codec: receiveRtpPacket checks and
 * strips the RTP header, drops packets from before the playback start or behind the expected
 * sequence number, and passes the payload to a per-codec routine that grows the frame buffer or a
 * fragment buffer. endFrame closes a frame when the RTP time changes, on the marker bit for video,
 * or after each AAC access unit. It then widens the 32-bit time to 64 bits, runs it through the
 * timestamp conditioner and hands the buffer to the listener. A sequence gap, or a sync loss
 * reported by the conditioner, discards the partial data and tells the listener; for video it also
 * makes endFrame release frames until a key frame arrives. The public methods are synchronized, so
 * all mutable state is guarded by the instance lock.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.timing.DiscardOutOfSequenceFrame;
import com.albenex.pss.avstream.timing.StreamSynchronizationLost;
import com.albenex.pss.avstream.timing.StreamTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rebuilds frames from the RTP packets of one stream, for the payload formats the RTP packetizer
 * sends, and JPEG: H.264 (RFC 6184: single NAL units, STAP-A and FU-A; frames come out as 4-byte
 * length-coded NAL units), MPEG-4 visual (RFC 6416), JPEG (RFC 2435; frames come out as whole
 * JPEG images, the headers the packets leave out rebuilt), AAC (RFC 3640, AU headers as given by the
 * session description) and G.711 (RFC 3551). A video frame ends at the marker bit or when a packet
 * of a new timestamp arrives. After a lost packet, video frames are dropped until the next key
 * frame.
 */
public class RtpFrameDepacketizer implements RtpDepacketizer {

    private static final Log LOG = Log.makeLog();

    /** Samples in one AAC access unit. */
    private static final int AAC_FRAME_SAMPLES = 1024;

    private final Codec codec;
    /**
     * Decides whether the marker bit ends a frame and whether a gap forces waiting for a key
     * frame.
     */
    private final boolean video;
    private final StreamTimestampConditioner tscond;
    private final VideoDar dar;
    /**
     * AU header bit widths for AAC; a sizeLength of zero or less makes receiveAac ignore every
     * packet.
     */
    private final int sizeLength;
    private final int indexLength;
    private final int indexDeltaLength;

    private RtpDepacketizerListener listener;
    /**
     * Set by setInitialSeqNo and cleared by the first packet at or after it; null means no start
     * filter.
     */
    private Integer initialSeqNo;
    private int timestampAdjust;

    /**
     * Null until the first accepted packet; with no initial sequence number set, that packet is
     * taken without a gap check.
     */
    private Integer expectedSeqNo;
    private boolean waitForKeyFrame;
    /**
     * State of extendTimestamp: the last raw RTP time and its 64-bit widened value.
     */
    private Integer lastRtpTime;
    private long lastTimestamp;

    /**
     * The frame being built, the RTP time of its first data, and whether a key unit was seen in
     * it.
     */
    private ByteBuf frame;
    private int frameRtpTime;
    private boolean frameKey;
    /**
     * A partly assembled FU-A NAL unit or AAC access unit; released whenever a frame ends or is
     * dropped.
     */
    private ByteBuf fragment;

    /**
     * JPEG quantization tables keyed by Q; in-band tables (Q 128 and above) are kept so later
     * frames that send length 0 can reuse them.
     */
    private final Map<Integer, byte[]> jpegTables = new HashMap<>();
    private final Map<Integer, Integer> jpegTablePrecision = new HashMap<>();
    /**
     * Writer index where scan data starts, so writerIndex minus this equals the fragment offset
     * the next packet must carry.
     */
    private int jpegScanStart;

    /**
     * The last SPS and PPS seen, compared byte for byte to detect changes.
     */
    private byte[] sps;
    private byte[] pps;

    /**
     * @param sizeLength for AAC, the AU-size bits of each AU header (fmtp sizelength)
     * @param indexLength for AAC, the AU-index bits of the first AU header (fmtp indexlength)
     * @param indexDeltaLength for AAC, the AU-index-delta bits of the other AU headers
     * @param codecData for H.264, the parameter sets given out of band (new ones found in band
     *     are reported to the listener)
     */
    public RtpFrameDepacketizer(Codec codec, StreamTimestampConditioner tscond, VideoDar dar, int sizeLength, int indexLength,
            int indexDeltaLength, byte[] codecData) {
        this.codec = codec;
        this.video = Codec.ALL_VIDEO_CODECS.contains(codec);
        this.tscond = tscond;
        this.dar = dar;
        this.sizeLength = sizeLength;
        this.indexLength = indexLength;
        this.indexDeltaLength = indexDeltaLength;
        if (codec == Codec.H264) {
            H264ExtraData ed = H264ExtraData.fromCodecExtraData(codecData);
            if (ed != null) {
                for (ByteBuffer nal : ed.getNals()) {
                    rememberParameterSet(toBytes(nal));
                }
            }
        }
        // Video starts out waiting, so the listener never gets frames that depend on an earlier,
        // unseen key frame.
        waitForKeyFrame = video;
    }

    @Override
    public synchronized void setListener(RtpDepacketizerListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setInitialSeqNo(int seqNo) {
        // Masked to 16 bits to match the unsigned sequence numbers read from packets; -1 becomes
        // 65535.
        this.initialSeqNo = seqNo & 0xffff;
    }

    @Override
    public synchronized void setTimestampAdjust(int timestampAdjust) {
        this.timestampAdjust = timestampAdjust;
    }

    @Override
    public synchronized void receiveRtpPacket(ByteBuf packet) {
        int start = packet.readerIndex();
        int length = packet.readableBytes();
        // Shorter than the fixed 12-byte header, or an RTP version other than 2: ignored.
        if (length < 12 || (packet.getByte(start) & 0xc0) != 0x80) {
            return;
        }
        int b0 = packet.getByte(start) & 0xff;
        boolean marker = (packet.getByte(start + 1) & 0x80) != 0;
        int seq = packet.getUnsignedShort(start + 2);
        int rtpTime = packet.getInt(start + 4);
        // The low 4 bits count 32-bit CSRC entries; b0 = 0x82 gives 2 CSRCs and a payload offset
        // of 20.
        int offset = 12 + 4 * (b0 & 0x0f);
        if ((b0 & 0x10) != 0) {
            if (offset + 4 > length) {
                return;
            }
            // Header extension: 4 bytes, then as many 32-bit words as the length field at offset +
            // 2 gives.
            offset += 4 + 4 * packet.getUnsignedShort(start + offset + 2);
        }
        int end = length;
        if ((b0 & 0x20) != 0) {
            // Padding bit set: the last byte holds the padding count.
            end -= packet.getByte(start + length - 1) & 0xff;
        }
        if (offset > end) {
            return;
        }

        if (initialSeqNo != null) {
            // The short cast makes the comparison wrap-aware: initial 65530, seq 3 gives (short)
            // -65527 = 9, so the packet is kept.
            if ((short) (seq - initialSeqNo) < 0) {
                return;
            }
            // Starting from the initial number counts packets missing between it and the first one
            // received as lost.
            if (expectedSeqNo == null) {
                expectedSeqNo = initialSeqNo;
            }
            initialSeqNo = null;
        }
        if (expectedSeqNo != null && seq != expectedSeqNo) {
            // Wrap-aware distance: expected 65535 and seq 2 give 3 lost packets; a negative value
            // means late or repeated.
            int gap = (short) (seq - expectedSeqNo);
            if (gap < 0) {
                // late or repeated packet
                return;
            }
            dropFrame();
            if (video) {
                waitForKeyFrame = true;
            }
            syncLost("lost " + gap + " RTP packet(s) before " + seq);
        }
        // 65535 wraps to 0.
        expectedSeqNo = (seq + 1) & 0xffff;

        ByteBuf payload = packet.slice(start + offset, end - offset);
        // Applied before the comparison below, so frame times and frame boundaries both use the
        // adjusted time.
        rtpTime += timestampAdjust;
        // A new RTP time closes the open frame, which also covers a lost marker packet.
        if (frame != null && rtpTime != frameRtpTime) {
            endFrame();
        }
        switch (codec) {
            case H264 -> receiveH264(payload, rtpTime);
            case MPEG4 -> appendToFrame(payload, rtpTime);
            case JPEG -> receiveJpeg(payload, rtpTime, marker);
            case AAC -> receiveAac(payload, rtpTime, marker);
            // G.711 and other codecs: each packet is one frame, marked key.
            default -> {
                appendToFrame(payload, rtpTime);
                frameKey = true;
                endFrame();
            }
        }
        // Video frames end at the marker; AAC ends its own frames inside receiveAac.
        if (marker && video) {
            endFrame();
        }
    }

    private void receiveH264(ByteBuf payload, int rtpTime) {
        if (!payload.isReadable()) {
            return;
        }
        int header = payload.getByte(payload.readerIndex()) & 0xff;
        int type = header & 0x1f;
        // Types 1 to 23 are single NAL unit packets.
        if (type >= 1 && type <= 23) {
            appendNal(payload, rtpTime);
        } else if (type == 24) {
            // STAP-A: 16-bit sizes, each followed by a NAL unit
            int pos = payload.readerIndex() + 1;
            int end = payload.writerIndex();
            while (pos + 2 <= end) {
                int size = payload.getUnsignedShort(pos);
                pos += 2;
                // A zero or overrunning size stops parsing the rest of the aggregate.
                if (size == 0 || pos + size > end) {
                    break;
                }
                appendNal(payload.slice(pos, size), rtpTime);
                pos += size;
            }
        } else if (type == 28 && payload.readableBytes() > 2) {
            // FU-A: the fragments of one NAL unit, under an FU indicator and FU header
            int fuHeader = payload.getByte(payload.readerIndex() + 1) & 0xff;
            ByteBuf data = payload.slice(payload.readerIndex() + 2, payload.readableBytes() - 2);
            if ((fuHeader & 0x80) != 0) {
                releaseFragment();
                // Initial capacity only; the buffer grows as fragments are written.
                fragment = Unpooled.buffer(Math.max(1500, data.readableBytes() * 4));
                // Rebuilds the NAL header: F and NRI from the FU indicator, type from the FU
                // header; indicator 0x7C with FU header 0x85 gives 0x65.
                fragment.writeByte((header & 0xe0) | (fuHeader & 0x1f));
            }
            if (fragment == null) {
                // the start of the NAL unit was lost
                return;
            }
            fragment.writeBytes(data);
            // End bit: the whole NAL unit is appended; a frame that ends before this bit releases
            // the fragment and loses the unit.
            if ((fuHeader & 0x40) != 0) {
                appendNal(fragment, rtpTime);
                releaseFragment();
            }
        }
    }

    private void appendNal(ByteBuf nal, int rtpTime) {
        // Type 5 (IDR slice) marks the frame as key; types 7 and 8 (SPS, PPS) are remembered and
        // reported when changed.
        int type = nal.getByte(nal.readerIndex()) & 0x1f;
        if (type == 5) {
            frameKey = true;
        } else if (type == 7 || type == 8) {
            byte[] ps = new byte[nal.readableBytes()];
            nal.getBytes(nal.readerIndex(), ps);
            if (rememberParameterSet(ps)) {
                reportH264Metadata();
            }
        }
        // Each NAL unit gets a 4-byte big-endian length prefix, the same layout RtpPacketizer
        // reads.
        ByteBuf lengthCoded = Unpooled.buffer(4 + nal.readableBytes());
        lengthCoded.writeInt(nal.readableBytes());
        lengthCoded.writeBytes(nal, nal.readerIndex(), nal.readableBytes());
        appendToFrame(lengthCoded, rtpTime);
        // appendToFrame copies the bytes, so the temporary buffer can be released at once.
        lengthCoded.release();
    }

    /** Keeps an SPS or PPS; true if it differs from the one kept before. */
    private boolean rememberParameterSet(byte[] ps) {
        if (ps.length == 0) {
            return false;
        }
        int type = ps[0] & 0x1f;
        if (type == 7 && !Arrays.equals(ps, sps)) {
            sps = ps;
            return true;
        }
        if (type == 8 && !Arrays.equals(ps, pps)) {
            pps = ps;
            return true;
        }
        return false;
    }

    private void reportH264Metadata() {
        // Needs both parameter sets and a listener; a change seen while no listener is set is not
        // reported later unless a parameter set changes again.
        if (sps == null || pps == null || listener == null) {
            return;
        }
        List<ByteBuffer> nals = new ArrayList<>();
        nals.add(ByteBuffer.wrap(sps));
        nals.add(ByteBuffer.wrap(pps));
        H264ExtraData ed = H264ExtraData.fromNals(nals);
        try {
            H264Sps decoded = ed.decodeSps();
            // Size stays null when decodeSps returns null; an IOException only logs a warning and
            // skips the report.
            Dimension size = decoded == null ? null : new Dimension(decoded.frameWidth, decoded.frameHeight);
            listener.metadataUpdated(new VideoStreamMetadata(Codec.H264, size, dar, 0, ed.toExtraData()), null);
        } catch (IOException e) {
            LOG.warn("Cannot decode in-band H.264 SPS: %s", e.getMessage());
        }
    }

    private void receiveJpeg(ByteBuf payload, int rtpTime, boolean marker) {
        if (payload.readableBytes() < 8) {
            return;
        }
        int pos = payload.readerIndex();
        // Main header: type-specific byte, 24-bit fragment offset, type, Q, then width and height
        // in units of 8 pixels.
        int fragmentOffset = payload.getUnsignedMedium(pos + 1);
        int type = payload.getByte(pos + 4) & 0xff;
        int q = payload.getByte(pos + 5) & 0xff;
        // A width byte of 80 gives 640.
        int width = (payload.getByte(pos + 6) & 0xff) * 8;
        int height = (payload.getByte(pos + 7) & 0xff) * 8;
        pos += 8;
        int dri = 0;
        // Types 64 to 127 carry a restart marker header: a 16-bit interval, then 16 bits that are
        // skipped.
        if (type >= 64 && type <= 127) {
            if (payload.writerIndex() < pos + 4) {
                return;
            }
            dri = payload.getUnsignedShort(pos);
            pos += 4;
        }
        if (fragmentOffset == 0) {
            byte[] tables;
            int precision = 0;
            // Q from 128 up has a quantization table header: one skipped byte, precision bits,
            // 16-bit length.
            if (q >= 128) {
                if (payload.writerIndex() < pos + 4) {
                    return;
                }
                precision = payload.getByte(pos + 1) & 0xff;
                int length = payload.getUnsignedShort(pos + 2);
                pos += 4;
                if (length > 0) {
                    if (payload.writerIndex() < pos + length) {
                        return;
                    }
                    tables = new byte[length];
                    payload.getBytes(pos, tables);
                    pos += length;
                    jpegTables.put(q, tables);
                    jpegTablePrecision.put(q, precision);
                } else {
                    tables = jpegTables.get(q);
                    precision = jpegTablePrecision.getOrDefault(q, 0);
                }
                if (tables == null) {
                    // tables sent once, before this receiver joined
                    return;
                }
            } else {
                // Q below 128: tables computed from the factor and cached.
                tables = jpegTables.computeIfAbsent(q, RtpJpegHeaders::makeTables);
            }
            // A fragment at offset 0 starts a new frame, discarding any unfinished one.
            dropFrame();
            frame = Unpooled.buffer(Math.max(4096, payload.readableBytes() * 8));
            frameRtpTime = rtpTime;
            RtpJpegHeaders.write(frame, type, width, height, tables, precision, dri);
            jpegScanStart = frame.writerIndex();
        } else if (frame == null || frame.writerIndex() - jpegScanStart != fragmentOffset) {
            // the start of the frame, or a fragment within it, was lost
            dropFrame();
            return;
        }
        frame.writeBytes(payload, pos, payload.writerIndex() - pos);
        // Every JPEG image is intra-coded, so each frame is key.
        frameKey = true;
        // On the marker, an EOI marker (0xFFD9) is appended unless the data already ends with one.
        if (marker && !(frame.writerIndex() >= 2 && frame.getUnsignedShort(frame.writerIndex() - 2) == 0xffd9)) {
            frame.writeShort(0xffd9);
        }
    }

    private void receiveAac(ByteBuf payload, int rtpTime, boolean marker) {
        if (payload.readableBytes() < 2 || sizeLength <= 0) {
            return;
        }
        // AU-headers-length in bits; one header with sizeLength 13 and indexLength 3 gives 16
        // bits, so 2 bytes.
        int headersBits = payload.getUnsignedShort(payload.readerIndex());
        int headersBytes = (headersBits + 7) / 8;
        int dataPos = payload.readerIndex() + 2 + headersBytes;
        int end = payload.writerIndex();
        if (dataPos > end) {
            return;
        }
        // A continuation packet: its data is appended, and on the marker the completed access unit
        // goes out as one frame.
        if (fragment != null) {
            // the rest of an access unit too big for one packet
            fragment.writeBytes(payload, dataPos, end - dataPos);
            if (marker) {
                appendToFrame(fragment, rtpTime);
                releaseFragment();
                frameKey = true;
                endFrame();
            }
            return;
        }
        int bitPos = 0;
        int auIndex = 0;
        while (bitPos + sizeLength <= headersBits) {
            int size = readBits(payload, payload.readerIndex() + 2, bitPos, sizeLength);
            // The index fields are skipped; the first header uses indexLength, later ones
            // indexDeltaLength.
            bitPos += sizeLength + (auIndex == 0 ? indexLength : indexDeltaLength);
            // Each access unit is 1024 samples after the one before; the third in a packet gets
            // rtpTime + 2048.
            int auTime = rtpTime + auIndex * AAC_FRAME_SAMPLES;
            if (dataPos + size > end) {
                // a fragmented access unit: the first part is in this packet
                if (auIndex == 0 && !marker) {
                    fragment = Unpooled.buffer(size);
                    fragment.writeBytes(payload, dataPos, end - dataPos);
                }
                return;
            }
            appendToFrame(payload.slice(dataPos, size), auTime);
            frameKey = true;
            endFrame();
            dataPos += size;
            auIndex++;
        }
    }

    /**
     * Reads count bits MSB first starting bitPos bits past base; bitPos 13, count 3 reads the low
     * 3 bits of the second byte.
     */
    private static int readBits(ByteBuf buf, int base, int bitPos, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            int bit = bitPos + i;
            value = (value << 1) | ((buf.getByte(base + bit / 8) >> (7 - bit % 8)) & 1);
        }
        return value;
    }

    private void appendToFrame(ByteBuf data, int rtpTime) {
        // The first data of a frame sets its RTP time.
        if (frame == null) {
            frame = Unpooled.buffer(Math.max(256, data.readableBytes()));
            frameRtpTime = rtpTime;
        }
        frame.writeBytes(data, data.readerIndex(), data.readableBytes());
    }

    /** Hands the frame being built to the listener (or drops it while waiting for a key frame). */
    private void endFrame() {
        if (frame == null) {
            return;
        }
        ByteBuf done = frame;
        frame = null;
        // A fragment still open when its frame ends is released and lost.
        releaseFragment();
        // MPEG-4 keyness is found by scanning the frame; other codecs set frameKey as units
        // arrive.
        boolean key = frameKey || (codec == Codec.MPEG4 && isMpeg4KeyFrame(done));
        frameKey = false;
        if (waitForKeyFrame && !key) {
            done.release();
            return;
        }
        // The first key frame clears the wait.
        waitForKeyFrame = false;

        // Frames dropped above never reach extendTimestamp, so it only sees delivered or
        // conditioner-checked frames.
        long timestamp = extendTimestamp(frameRtpTime);
        long conditioned;
        try {
            conditioned = tscond.getFrameTimestamp(timestamp);
        } catch (DiscardOutOfSequenceFrame e) {
            done.release();
            return;
        } catch (StreamSynchronizationLost e) {
            done.release();
            if (video) {
                waitForKeyFrame = true;
            }
            syncLost(e.getMessage());
            return;
        }
        if (listener == null) {
            done.release();
            return;
        }
        // The buffer passes to the listener; releasing the metadata releases it.
        listener.receiveFrame(new RtspFrameMeta(key, conditioned, done::release), done);
    }

    /** The 32-bit RTP time carried on into a 64-bit timestamp that does not wrap. */
    private long extendTimestamp(int rtpTime) {
        if (lastRtpTime == null) {
            // The first time is read as unsigned and becomes the base.
            lastTimestamp = rtpTime & 0xffffffffL;
        } else {
            // Int subtraction wraps, so last 0xFFFFFF00 and now 0x00000100 add 512 and the value
            // keeps rising.
            lastTimestamp += rtpTime - lastRtpTime;
        }
        lastRtpTime = rtpTime;
        return lastTimestamp;
    }

    /** True when the frame holds an intra-coded VOP (start code 0x000001B6, coding type 0). */
    private static boolean isMpeg4KeyFrame(ByteBuf data) {
        // Stops 4 bytes short of the end so i + 4 stays in range; a frame with no VOP start code
        // is not key.
        int end = data.writerIndex() - 4;
        for (int i = data.readerIndex(); i < end; i++) {
            if (data.getByte(i) == 0 && data.getByte(i + 1) == 0 && data.getByte(i + 2) == 1
                    && (data.getByte(i + 3) & 0xff) == 0xb6) {
                // The top 2 bits after the start code are the VOP coding type; 0 is intra.
                return ((data.getByte(i + 4) >> 6) & 3) == 0;
            }
        }
        return false;
    }

    /**
     * Discards the partial frame and fragment without telling the listener.
     */
    private void dropFrame() {
        if (frame != null) {
            frame.release();
            frame = null;
        }
        frameKey = false;
        releaseFragment();
    }

    private void releaseFragment() {
        if (fragment != null) {
            fragment.release();
            fragment = null;
        }
    }

    private void syncLost(String message) {
        if (listener != null) {
            listener.streamSyncLost(message);
        }
    }

    /**
     * Reads through a duplicate, so the source buffer's position is left unchanged.
     */
    private static byte[] toBytes(ByteBuffer b) {
        byte[] data = new byte[b.remaining()];
        b.duplicate().get(data);
        return data;
    }
}
