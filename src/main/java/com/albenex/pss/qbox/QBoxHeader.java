package com.albenex.pss.qbox;

import com.albenex.pss.manager.model.Codec;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The 24-byte header that starts every qbox, big-endian: box size (header and payload, without
 * the trailing CRC), the type tag "qbox", the version in the top byte of a word whose low 24 bits
 * are the box flags, the sample stream type and id, the sample flags and the 32-bit sample CTS
 * (90 kHz clock).
 */
public class QBoxHeader {

    /** Bytes of the header on disk. */
    public static final int SIZE = 24;

    /** The box type tag "qbox". */
    public static final int QBOX_TYPE = 0x71626f78;

    /** Box flag set on boxes that carry a sample (data or the stream's meta info). */
    public static final int BOX_FLAG_SAMPLE_DATA = 1;
    /** Box flag set on the box that carries the PSS index. */
    public static final int BOX_FLAG_PSS_INDEX = 16;
    /** Box flag set on the box that carries the PSS header. */
    public static final int BOX_FLAG_PSS_HEADER = 32;
    /** Box flag set on the box that carries the PSS footer. */
    public static final int BOX_FLAG_PSS_FOOTER = 64;

    /** Sample flag: the payload carries codec configuration. */
    public static final int SAMPLE_FLAG_CONFIGURATION_INFO = 0x01;
    /** Sample flag: the sample CTS is valid. */
    public static final int SAMPLE_FLAG_CTS_PRESENT = 0x02;
    /** Sample flag: the sample can be decoded on its own. */
    public static final int SAMPLE_FLAG_SYNC_POINT = 0x04;
    /** Sample flag: the payload is the stream's meta info. */
    public static final int SAMPLE_FLAG_META_INFO = 0x40;

    private int version;
    private int boxFlags;
    private long boxSize;
    private int sampleStreamType;
    private int sampleStreamId;
    private int sampleFlags;
    private long sampleCts;

    public QBoxHeader() {
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /** Sets the box flags; only the low 24 bits are stored, the top byte is the version's. */
    public void setBoxFlags(int boxFlags) {
        this.boxFlags = boxFlags & 0xffffff;
    }

    /** Sets or clears the given box flag bits. */
    public void enableBoxFlag(int flag, boolean enable) {
        if (enable) {
            boxFlags |= flag;
        } else {
            boxFlags &= ~flag;
        }
        boxFlags &= 0xffffff;
    }

    /** Size of the box: the header plus the payload, without the CRC that follows. */
    public long getBoxSize() {
        return boxSize;
    }

    public void setBoxSize(long boxSize) {
        this.boxSize = boxSize;
    }

    public int getSampleStreamType() {
        return sampleStreamType;
    }

    public void setSampleStreamType(int sampleStreamType) {
        this.sampleStreamType = sampleStreamType;
    }

    public int getSampleStreamId() {
        return sampleStreamId;
    }

    public void setSampleStreamId(int sampleStreamId) {
        this.sampleStreamId = sampleStreamId;
    }

    public void setSampleFlags(int sampleFlags) {
        this.sampleFlags = sampleFlags;
    }

    /** The sample CTS on the 90 kHz clock. */
    public long getSampleCts() {
        return sampleCts;
    }

    public void setSampleCts(long sampleCts) {
        this.sampleCts = sampleCts;
    }

    /**
     * Reads the 24 header bytes at the buffer's position, which is moved past them.
     *
     * @throws MalformedQBoxException when fewer than 24 bytes remain, the type tag is not "qbox"
     * or the box size is smaller than the header
     */
    public static QBoxHeader read(ByteBuffer bb) throws MalformedQBoxException {
        if (bb.remaining() < SIZE) {
            throw new MalformedQBoxException("Truncated qbox header");
        }
        QBoxHeader h = new QBoxHeader();
        h.boxSize = bb.getInt() & 0xffffffffL;
        if (bb.getInt() != QBOX_TYPE) {
            throw new MalformedQBoxException("Missing qbox type tag");
        }
        int vf = bb.getInt();
        h.version = vf >>> 24;
        h.boxFlags = vf & 0xffffff;
        h.sampleStreamType = bb.getShort() & 0xffff;
        h.sampleStreamId = bb.getShort() & 0xffff;
        h.sampleFlags = bb.getInt();
        h.sampleCts = bb.getInt() & 0xffffffffL;
        if (h.boxSize < SIZE) {
            throw new MalformedQBoxException("qbox size " + h.boxSize + " is smaller than its header");
        }
        return h;
    }

    /** Writes the 24 header bytes, big-endian, at the buffer's position. */
    public void write(ByteBuffer bb) {
        bb.putInt((int) boxSize);
        bb.putInt(QBOX_TYPE);
        bb.putInt((version << 24) | (boxFlags & 0xffffff));
        bb.putShort((short) sampleStreamType);
        bb.putShort((short) sampleStreamId);
        bb.putInt(sampleFlags);
        bb.putInt((int) sampleCts);
    }

    public int getVersion() {
        return version;
    }

    public int getBoxFlags() {
        return boxFlags;
    }

    public int getSampleFlags() {
        return sampleFlags;
    }

    public boolean isSampleData() {
        return (boxFlags & BOX_FLAG_SAMPLE_DATA) != 0;
    }

    public boolean isPssIndex() {
        return (boxFlags & BOX_FLAG_PSS_INDEX) != 0;
    }

    public boolean isPssFooter() {
        return (boxFlags & BOX_FLAG_PSS_FOOTER) != 0;
    }

    public boolean isGps() {
        return sampleStreamType == QBoxUtil.SAMPLE_TYPE_GPS;
    }

    public boolean isBurn() {
        return sampleStreamType == QBoxUtil.SAMPLE_TYPE_BURN;
    }

    public boolean isMpeg4() {
        return sampleStreamType == Codec.MPEG4.dbValue();
    }

    public boolean isPssHeader() {
        return (boxFlags & BOX_FLAG_PSS_HEADER) != 0;
    }

    public boolean hasSampleCts() {
        return (sampleFlags & SAMPLE_FLAG_CTS_PRESENT) != 0;
    }

    public boolean isSyncPoint() {
        return (sampleFlags & SAMPLE_FLAG_SYNC_POINT) != 0;
    }

    public boolean hasSampleMetaInfo() {
        return (sampleFlags & SAMPLE_FLAG_META_INFO) != 0;
    }

    public boolean isVideo() {
        Codec codec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        return codec != null && Codec.ALL_VIDEO_CODECS.contains(codec);
    }

    public boolean isAudio() {
        Codec codec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        return codec != null && Codec.ALL_AUDIO_CODECS.contains(codec);
    }

    public boolean isH264() {
        return sampleStreamType == Codec.H264.dbValue();
    }

    public boolean isH265() {
        return sampleStreamType == Codec.H265.dbValue();
    }

    public boolean isAac() {
        return sampleStreamType == Codec.AAC.dbValue();
    }

    /** Writes the 24 header bytes, big-endian. */
    public void write(DataOutput out) throws IOException {
        out.writeInt((int) boxSize);
        out.writeInt(QBOX_TYPE);
        out.writeInt((version << 24) | (boxFlags & 0xffffff));
        out.writeShort(sampleStreamType);
        out.writeShort(sampleStreamId);
        out.writeInt(sampleFlags);
        out.writeInt((int) sampleCts);
    }
}
