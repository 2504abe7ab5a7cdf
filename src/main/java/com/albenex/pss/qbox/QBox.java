package com.albenex.pss.qbox;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * One qbox: the 24-byte header, the payload (header.getBoxSize() - 24 bytes) and a 4-byte
 * big-endian CRC32 of header and payload. A parsed box also holds what its payload carries: the
 * PSS header or footer, or the stream meta info and the codec configuration NALs.
 */
public class QBox {

    /** Bytes of the CRC that follows every box. */
    public static final int CRC_SIZE = 4;

    private QBoxHeader header;
    private QBoxPssHeader pssHeader;
    private QBoxPssFooter pssFooter;
    private QBoxMetaInfo metaInfo;
    private List<QBoxNal> nals;
    private byte[] data;

    public QBox() {
    }

    QBox(QBoxHeader header, byte[] data) {
        this.header = header;
        this.data = data;
    }

    public QBoxHeader getHeader() {
        return header;
    }

    public void setHeader(QBoxHeader header) {
        this.header = header;
    }

    public QBoxPssHeader getPssHeader() {
        return pssHeader;
    }

    public void setPssHeader(QBoxPssHeader pssHeader) {
        this.pssHeader = pssHeader;
    }

    public QBoxPssFooter getPssFooter() {
        return pssFooter;
    }

    void setPssFooter(QBoxPssFooter pssFooter) {
        this.pssFooter = pssFooter;
    }

    public QBoxMetaInfo getMetaInfo() {
        return metaInfo;
    }

    void setMetaInfo(QBoxMetaInfo metaInfo, List<QBoxNal> nals) {
        this.metaInfo = metaInfo;
        this.nals = nals;
    }

    /** Codec configuration NALs of a meta-info box. */
    public List<QBoxNal> getNals() {
        return nals;
    }

    /**
     * Serialises the box again from its header and its PSS header or footer (other payloads are
     * kept as they are), setting the box size and the CRC.
     */
    public void rebuildData() {
        byte[] payload;
        QBoxPssHeader pss = pssFooter != null ? pssFooter : pssHeader;
        if (pss != null) {
            ByteBuffer pb = ByteBuffer.allocate(pss.getByteLength());
            pss.write(pb);
            payload = pb.array();
        } else if (data != null) {
            payload = Arrays.copyOfRange(data, QBoxHeader.SIZE, (int) header.getBoxSize());
        } else {
            payload = new byte[0];
        }
        header.setBoxSize(QBoxHeader.SIZE + payload.length);
        ByteBuffer bb = ByteBuffer.allocate(QBoxHeader.SIZE + payload.length + CRC_SIZE);
        header.write(bb);
        bb.put(payload);
        CRC32 crc = new CRC32();
        crc.update(bb.array(), 0, QBoxHeader.SIZE + payload.length);
        bb.putInt((int) crc.getValue());
        data = bb.array();
    }

    /** Bytes from the start of this box to the start of the next: size plus CRC. */
    public int getOffsetToNextQBox() {
        return (int) header.getBoxSize() + CRC_SIZE;
    }

    /** Copies the serialised box to the start of dest. */
    public void write(byte[] dest) {
        if (data == null) {
            rebuildData();
        }
        System.arraycopy(data, 0, dest, 0, Math.min(data.length, dest.length));
    }

    /** The serialised box, header to CRC. */
    public byte[] getData() {
        if (data == null) {
            rebuildData();
        }
        return data;
    }
}
