package com.albenex.pss.qbox;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Parses qboxes from bytes.
 */
public final class QBoxReader {

    private QBoxReader() {
    }

    /** Whether the CRC after the box of the given size, starting at offset, matches its bytes. */
    public static boolean isCrcValid(byte[] data, int offset, long boxSize) {
        if (boxSize < QBoxHeader.SIZE || offset + boxSize + QBox.CRC_SIZE > data.length) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(data, offset, (int) boxSize);
        return (int) crc.getValue() == ByteBuffer.wrap(data, offset + (int) boxSize, QBox.CRC_SIZE).getInt();
    }

    /**
     * Parses the box at the start of data (header, payload and, when present, the CRC, which must
     * then match), with the PSS header or footer or the meta info its flags say it carries.
     */
    public static QBox readQBoxContainer(byte[] data) throws MalformedQBoxException {
        ByteBuffer bb = ByteBuffer.wrap(data);
        QBoxHeader header = QBoxHeader.read(bb);
        long boxSize = header.getBoxSize();
        if (boxSize > data.length) {
            throw new MalformedQBoxException("qbox size " + boxSize + " exceeds the " + data.length + " bytes given");
        }
        if (data.length >= boxSize + QBox.CRC_SIZE && !isCrcValid(data, 0, boxSize)) {
            throw new MalformedQBoxException("qbox CRC mismatch");
        }
        QBox qbox = new QBox(header, data);
        ByteBuffer payload = ByteBuffer.wrap(data, QBoxHeader.SIZE, (int) boxSize - QBoxHeader.SIZE).slice();
        if (header.isPssHeader()) {
            qbox.setPssHeader(QBoxPssHeader.read(new QBoxPssHeader(), payload));
        } else if (header.isPssFooter()) {
            QBoxPssFooter footer = QBoxPssHeader.read(new QBoxPssFooter(), payload);
            qbox.setPssFooter(footer);
            qbox.setPssHeader(footer);
        } else if (header.hasSampleMetaInfo()) {
            QBoxMetaInfo meta = new QBoxMetaInfo(header, payload);
            qbox.setMetaInfo(meta, header.isMpeg4() ? readRawConfig(payload) : readNals(payload));
        }
        return qbox;
    }

    /** MPEG-4 part 2 configuration is carried raw (start-coded): the rest of the payload as one block. */
    private static List<QBoxNal> readRawConfig(ByteBuffer payload) {
        List<QBoxNal> nals = new ArrayList<>();
        if (payload.hasRemaining()) {
            byte[] config = new byte[payload.remaining()];
            payload.get(config);
            nals.add(new QBoxNal(config));
        }
        return nals;
    }

    /**
     * Reads 4-byte length-prefixed NALs to the end of the payload; a zero length or a length past
     * the end ends the list (the rest is padding).
     */
    private static List<QBoxNal> readNals(ByteBuffer payload) {
        List<QBoxNal> nals = new ArrayList<>();
        while (payload.remaining() >= 4) {
            int len = payload.getInt();
            if (len <= 0 || len > payload.remaining()) {
                break;
            }
            byte[] nal = new byte[len];
            payload.get(nal);
            nals.add(new QBoxNal(nal));
        }
        return nals;
    }
}
