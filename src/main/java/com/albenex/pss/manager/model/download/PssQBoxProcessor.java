package com.albenex.pss.manager.model.download;

import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Splits a qbox recording into one chunk per qbox (header, payload and CRC). Boxes that carry the
 * PSS header or footer or stream meta info are parsed. Bytes that are not a whole, CRC-valid box
 * are passed on as plain chunks, or, in recovery mode, dropped while the parser looks for the next
 * box.
 */
public class PssQBoxProcessor extends ByteProcessingPipe.AbstractPipeProcessor {
    private static final Log LOG = Log.makeLog();

    /** Larger sizes are taken as corruption rather than waited for. */
    private static final long MAX_QBOX_SIZE = 64L * 1024 * 1024;

    private byte[] buffer = new byte[0];
    private int buffered;
    private boolean recoveryMode;
    private QBoxPssHeader pssHeader;
    private QBoxPssFooter pssFooter;
    private long corruptBytes;

    public PssQBoxProcessor() {
    }

    /** In recovery mode bytes that are not a valid qbox are dropped instead of passed on. */
    public void setRecoveryMode(boolean recoveryMode) {
        this.recoveryMode = recoveryMode;
    }

    /** The PSS header of the recording, once its box has been seen. */
    public QBoxPssHeader getPssHeader() {
        return pssHeader;
    }

    /** CTS at which prerecorded footage ends, as given by the PSS footer; 0 when there is none. */
    public long getPrerecordTransition() {
        return pssFooter != null ? pssFooter.getPrerecordTransition() : 0L;
    }

    public boolean hasCorruptData() {
        return corruptBytes > 0;
    }

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
        int size = chunk.getSize();
        if (buffered + size > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffered + size, buffer.length * 2));
        }
        System.arraycopy(chunk.getData(), 0, buffer, buffered, size);
        buffered += size;
        parse();
        return true;
    }

    @Override
    public void endOfChunks() throws IOException {
        if (buffered > 0) {
            LOG.warn("%s bytes after the last whole qbox", buffered);
            passCorrupt(0, buffered);
        }
    }

    @Override
    public void tidyUp() throws IOException {
        super.tidyUp();
        buffered = 0;
    }

    private void parse() {
        int pos = 0;
        int corruptStart = -1;
        while (buffered - pos >= QBoxHeader.SIZE) {
            ByteBuffer bb = ByteBuffer.wrap(buffer, pos, buffered - pos);
            long boxSize = bb.getInt(pos) & 0xffffffffL;
            boolean tagOk = bb.getInt(pos + 4) == QBoxHeader.QBOX_TYPE;
            if (tagOk && boxSize >= QBoxHeader.SIZE && boxSize <= MAX_QBOX_SIZE) {
                if (buffered - pos < boxSize + QBox.CRC_SIZE) {
                    break; // wait for the rest of the box
                }
                if (QBoxReader.isCrcValid(buffer, pos, boxSize)) {
                    byte[] data = Arrays.copyOfRange(buffer, pos, pos + (int) boxSize + QBox.CRC_SIZE);
                    QBoxDataChunk qc = toChunk(data);
                    if (qc != null) {
                        if (corruptStart >= 0) {
                            passCorrupt(corruptStart, pos);
                            corruptStart = -1;
                        }
                        chunks.add(qc);
                        pos += data.length;
                        continue;
                    }
                }
            }
            // not a valid box here: step one byte on and look again
            if (corruptStart < 0) {
                corruptStart = pos;
            }
            pos++;
        }
        if (corruptStart >= 0) {
            passCorrupt(corruptStart, pos);
        }
        System.arraycopy(buffer, pos, buffer, 0, buffered - pos);
        buffered -= pos;
    }

    private void passCorrupt(int from, int to) {
        corrupt(to - from);
        if (!recoveryMode) {
            chunks.add(new ByteProcessingPipe.DataChunk(Arrays.copyOfRange(buffer, from, to)));
        }
    }

    private void corrupt(long bytes) {
        if (corruptBytes == 0) {
            LOG.warn("Skipping %s bytes that are not a valid qbox", bytes);
        }
        corruptBytes += bytes;
    }

    /** The chunk for a CRC-valid box, or null when its payload does not parse. */
    private QBoxDataChunk toChunk(byte[] data) {
        QBoxHeader header;
        try {
            header = QBoxHeader.read(ByteBuffer.wrap(data));
            if (!header.isPssHeader() && !header.isPssFooter() && !header.hasSampleMetaInfo()) {
                return new QBoxDataChunk(data, header, null);
            }
            QBox qbox = QBoxReader.readQBoxContainer(data);
            if (header.isPssHeader()) {
                if (pssHeader == null) {
                    pssHeader = qbox.getPssHeader();
                }
                return new PssHeaderDataChunk(data, qbox);
            }
            if (header.isPssFooter()) {
                pssFooter = qbox.getPssFooter();
                return new PssFooterDataChunk(data, qbox);
            }
            return new QBoxDataChunk(data, qbox.getHeader(), qbox);
        } catch (MalformedQBoxException e) {
            LOG.warn("Unreadable qbox: %s", e.getMessage());
            return null;
        }
    }

    /**
     * One qbox, header to CRC. Changes made to its header (or to the PSS header or footer it
     * carries) are written back into the bytes, with a new CRC, when the data is read.
     */
    public static class QBoxDataChunk extends ByteProcessingPipe.DataChunk {
        private final QBoxHeader header;
        private final QBox qbox;

        public QBoxDataChunk(byte[] data, QBoxHeader header, QBox qbox) {
            super(data);
            this.header = header;
            this.qbox = qbox;
        }

        public QBoxHeader getQboxHeader() {
            return header;
        }

        /** The parsed box for PSS header, footer and meta-info boxes; null for samples. */
        public QBox getQbox() {
            return qbox;
        }

        @Override
        public byte[] getData() {
            byte[] data = super.getData();
            if (qbox != null && (qbox.getPssHeader() != null || qbox.getPssFooter() != null)) {
                qbox.rebuildData();
                byte[] rebuilt = qbox.getData();
                if (rebuilt.length == data.length) {
                    System.arraycopy(rebuilt, 0, data, 0, data.length);
                }
                return data;
            }
            ByteBuffer hb = ByteBuffer.allocate(QBoxHeader.SIZE);
            header.write(hb);
            int boxSize = (int) header.getBoxSize();
            if (!Arrays.equals(hb.array(), 0, QBoxHeader.SIZE, data, 0, QBoxHeader.SIZE) && data.length >= boxSize + QBox.CRC_SIZE) {
                System.arraycopy(hb.array(), 0, data, 0, QBoxHeader.SIZE);
                CRC32 crc = new CRC32();
                crc.update(data, 0, boxSize);
                ByteBuffer.wrap(data, boxSize, QBox.CRC_SIZE).putInt((int) crc.getValue());
            }
            return data;
        }
    }

    /** The box that carries the PSS header. */
    public static class PssHeaderDataChunk extends QBoxDataChunk {
        public PssHeaderDataChunk(byte[] data, QBox qbox) {
            super(data, qbox.getHeader(), qbox);
        }

        public QBoxPssHeader getPssHeader() {
            return getQbox().getPssHeader();
        }
    }

    /** The box that carries the PSS footer. */
    public static class PssFooterDataChunk extends QBoxDataChunk {
        public PssFooterDataChunk(byte[] data, QBox qbox) {
            super(data, qbox.getHeader(), qbox);
        }

        public QBoxPssFooter getPssHeader() {
            return getQbox().getPssFooter();
        }
    }
}
