/*
 * Packs audio packets into Ogg pages written to a ByteBufferOutputStream. writeMeta splits
 * Xiph-laced codec data into three Vorbis headers. It puts the identification header alone on a
 * beginning-of-stream page and swaps the comment header for a fixed one. writeFrame then places
 * each packet on its own page or pages, advancing the granule position, and writeEndOfStream
 * closes with an end-of-stream page. Each page is assembled as headerBuffer plus a list of data
 * slices: writePacket fills the lacing values, and flushPage checksums and writes the page.
 */
package com.albenex.pss.mediaserver.response;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OggOutputStream {
    /**
     * Capture pattern "OggS" followed by stream structure version 0, both fixed by the Ogg format.
     */
    private static final byte[] HEADER = {'O', 'g', 'g', 'S', 0};
    private static final int HEADER_TYPE_OFFSET = 5;
    private static final int CRC_OFFSET = 22;
    private static final int SEGMENT_COUNT_OFFSET = 26;
    private static final byte HT_CONTINUATION = 1;
    private static final byte HT_BOS = 2; // beginning of stream
    private static final byte HT_EOS = 4; // end of stream
    /**
     * A lacing value of 255 means the packet continues into the next segment, so one page carries
     * at most 255 * 255 = 65025 bytes of packet data.
     */
    private static final int MAX_SEGMENT_SIZE = 255;
    private static final int MAX_SEGMENTS_PER_PAGE = 255;
    /**
     * 27 fixed header bytes plus up to 255 lacing values needs 282, so a page using every segment
     * slot fits in this buffer.
     */
    private static final int MAX_HEADER_SIZE = 282;
    private static final int AUDIO_STREAM_SERIAL_NUMBER = 2057341872;
    private static final String VENDOR_STRING = "pss-media-server";

    private ByteBufferOutputStream os;

    // State
    private long audioGranulePos = 0;
    /**
     * Each writer adds the page count returned by writePacket or ensurePageStarted, so page
     * sequence numbers run without gaps.
     */
    private int audioPageSequenceNumber = 0;
    /**
     * Only the first page opened while this is true gets the beginning-of-stream flag.
     */
    private boolean startOfStream = true;

    // Output page state
    private ByteBuffer headerBuffer;
    private boolean haveCurrentPage;
    private int currentPageSegmentCount;
    private int currentPageStreamSerialNumber;
    private long currentPageGranulePosition;
    /**
     * Data slices for the open page, written after the header in list order and covered by the
     * CRC.
     */
    private List<ByteBuffer> currentPageData = new ArrayList<>();

    public OggOutputStream (ByteBufferOutputStream os) {
        this.os = os;
    }

    public void writeMeta (ByteBuffer xiphExtra) throws IOException {
        ByteBuffer[] hdrs = splitXiphHeaders(xiphExtra);

        // The identification header gets a page of its own, flagged beginning-of-stream, flushed
        // before anything else is added.
        audioPageSequenceNumber +=
                writePacket(AUDIO_STREAM_SERIAL_NUMBER, audioGranulePos, audioPageSequenceNumber, true, hdrs[0]);
        startOfStream = false;
        flushPage(false); // Before information header
        // The encoder's own comment header hdrs[1] is dropped in favour of COMMENT_HEADER_BYTES.
        // The comment and setup headers share the next page because the granule position has not
        // changed.
        audioPageSequenceNumber +=
                writePacket(AUDIO_STREAM_SERIAL_NUMBER, audioGranulePos, audioPageSequenceNumber, false, createCommentHeader());
        audioPageSequenceNumber +=
                writePacket(AUDIO_STREAM_SERIAL_NUMBER, audioGranulePos, audioPageSequenceNumber, false, hdrs[2]);
        flushPage(false); // Last header in page, others in later pages
    }

    public void writeFrame (ByteBuffer frame) throws IOException {
        audioPageSequenceNumber +=
                writePacket(AUDIO_STREAM_SERIAL_NUMBER, audioGranulePos, audioPageSequenceNumber, startOfStream, frame);
        startOfStream = false;
        // A fixed 1024 is added per frame whatever the packet holds, so the next frame's granule
        // differs and it cannot join this page.
        audioGranulePos += 1024;
        flushPage(false);
    }

    public void writeEndOfStream () throws IOException {
        // Opens an empty page if none is pending, so the stream ends with a page that has no
        // segments and carries the end-of-stream flag.
        audioPageSequenceNumber +=
                ensurePageStarted(AUDIO_STREAM_SERIAL_NUMBER, audioGranulePos, audioPageSequenceNumber, startOfStream, false);
        startOfStream = false;
        flushPage(true);
    }

    /**
     * Expects a count byte of 2, then the lengths of the first two packets, each as a run of 255s
     * ended by a smaller byte; the third packet takes the rest. Example: bytes 02 1E FF 2D give
     * lengths 30 and 255 + 45 = 300.
     */
    private ByteBuffer[] splitXiphHeaders (ByteBuffer xiphExtraData) throws IOException {
        int extraDataSize = -1;
        try {
            extraDataSize = xiphExtraData.remaining();
            // Fewer than four bytes cannot hold the count byte, two length bytes and any data.
            if (extraDataSize <= 3 || extraDataSize >= 2147483136) {
                throw new IOException("Invalid  extra data output by vorbis encoder");
            }

            if (xiphExtraData.get() != 2) {
                throw new IOException("Invalid  extra data output by vorbis encoder");
            }

            int[] headerLens = new int[2];
            for (int i = 0; i < 2; i++) {
                int headerLen = 0;
                int d;
                do {
                    d = ((int)xiphExtraData.get()) & 0xFF;
                    headerLen += d;
                } while (d == 0xFF);
                headerLens[i] = headerLen;
            }

            ByteBuffer[] headers = new ByteBuffer[3];
            // Duplicates share content but keep separate positions, so the caller's buffer is only
            // advanced past the count and length bytes.
            headers[0] = xiphExtraData.duplicate();
            headers[0].limit(headers[0].position() + headerLens[0]);
            headers[1] = xiphExtraData.duplicate();
            headers[1].position(headers[0].limit());
            headers[1].limit(headers[1].position() + headerLens[1]);
            headers[2] = xiphExtraData.duplicate();
            headers[2].position(headers[1].limit());

            return headers;
        } catch (BufferUnderflowException e) {
            throw new IOException("Invalid  extra data output by vorbis encoder");
        }
    }

    static final byte[] COMMENT_HEADER_BYTES;
    static {
        ByteBuffer buff = ByteBuffer.allocate(100);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.put((byte) 3);
        buff.put("vorbis".getBytes(StandardCharsets.US_ASCII));
        byte[] vendorString = VENDOR_STRING.getBytes(StandardCharsets.US_ASCII);
        buff.putInt(vendorString.length);
        buff.put(vendorString);
        buff.putInt(0);
        buff.put((byte) 1);
        COMMENT_HEADER_BYTES = new byte[buff.position()];
        buff.position(0);
        buff.get(COMMENT_HEADER_BYTES);
    }

    private ByteBuffer createCommentHeader () {
        return ByteBuffer.wrap(COMMENT_HEADER_BYTES);
    }

    /**
     * Lacing example: 600 bytes need 600 / 255 + 1 = 3 segments laced 255, 255, 90. Exactly 510
     * bytes also need 3 segments, 255, 255, 0; the trailing 0 marks the packet's end. Returns how
     * many pages were opened, which the caller adds to its sequence counter.
     */
    private int writePacket(int streamSerialNumber, long granulePosition, int pageSequenceNumber, boolean beginningOfStream, ByteBuffer packet) throws IOException {
        int packetDataRemaining = packet.remaining();
        int packetDataOffset = packet.position();
        int pagesWritten = 0;
        boolean continuation = false;
        boolean finished = false;
        while (!finished) {
            pagesWritten +=
                    ensurePageStarted(streamSerialNumber, granulePosition, pageSequenceNumber + pagesWritten, beginningOfStream, continuation);

            int segmentsRequired = packetDataRemaining / MAX_SEGMENT_SIZE + 1; // We will add a terminating segment
            int segmentsLeftOnThisPage = MAX_SEGMENTS_PER_PAGE - currentPageSegmentCount;
            // The whole remainder fits on this page, so the final lacing value is less than 255
            // and ends the packet.
            if (segmentsRequired <= segmentsLeftOnThisPage) {
                for (int i = 0; i < segmentsRequired - 1; i++) {
                    headerBuffer.put((byte) 0xFF);
                }
                headerBuffer.put((byte) (packetDataRemaining - (segmentsRequired - 1) * MAX_SEGMENT_SIZE));
                currentPageSegmentCount += segmentsRequired;
                if (packetDataRemaining > 0) {
                    // If no earlier page took a prefix, the buffer itself is stored; otherwise a
                    // duplicate starts at the unwritten offset.
                    if (packet.position() == packetDataOffset) {
                        currentPageData.add(packet);
                    } else {
                        ByteBuffer thisPageData = packet.duplicate();
                        thisPageData.position(packetDataOffset);
                        currentPageData.add(thisPageData);
                    }
                }
                finished = true;
            } else {
                // Otherwise every free slot is filled with 255 and that much data is taken. For
                // example, 70000 bytes on a fresh page put 65025 bytes here and continue on a new
                // page flagged as a continuation.
                for (int i = 0; i < segmentsLeftOnThisPage; i++) {
                    headerBuffer.put((byte) 0xFF);
                }
                currentPageSegmentCount += segmentsLeftOnThisPage;
                int dataOnThisPage = segmentsLeftOnThisPage * MAX_SEGMENT_SIZE;
                ByteBuffer thisPageData = packet.duplicate();
                thisPageData.position(packetDataOffset);
                thisPageData.limit(packetDataOffset + dataOnThisPage);
                currentPageData.add(thisPageData);

                packetDataRemaining -= dataOnThisPage;
                packetDataOffset += dataOnThisPage;
                beginningOfStream = false;
                continuation = true;
                flushPage(false);
            }
        }

        return pagesWritten;
    }

    /**
     * Returns 1 when it opens a new page and 0 when an open page for the same stream and granule
     * is reused.
     */
    private int ensurePageStarted(int streamSerialNumber, long granulePosition, int pageSequenceNumber, boolean beginningOfStream, boolean continuation) throws IOException {
        int result = 0;
        // Skip to a new page if any of these conditions are true:
        //  - We're already on a page for a different granule position
        //  - We are trying to write into a different stream
        if (haveCurrentPage &&
            (streamSerialNumber != currentPageStreamSerialNumber ||
             granulePosition != currentPageGranulePosition)) {
            flushPage(false);
        }
        if (!haveCurrentPage) {
            headerBuffer = ByteBuffer.wrap(new byte[MAX_HEADER_SIZE]);
            headerBuffer.order(ByteOrder.LITTLE_ENDIAN);

            headerBuffer.put(HEADER);
            byte headerType = 0;
            if (beginningOfStream) {
                headerType |= HT_BOS;
            }
            if (continuation) {
                headerType |= HT_CONTINUATION;
            }
            headerBuffer.put(headerType);
            // The granule position and serial number are stored and remembered in one step, for
            // the reuse check above.
            headerBuffer.putLong(currentPageGranulePosition = granulePosition);
            headerBuffer.putInt(currentPageStreamSerialNumber = streamSerialNumber);
            headerBuffer.putInt(pageSequenceNumber);
            result = 1;
            // The CRC field stays zero while the checksum is computed, as Ogg requires, and is
            // filled in by flushPage.
            headerBuffer.putInt(0); // CRC
            currentPageSegmentCount = 0;
            headerBuffer.put((byte) 0); // Segment count

            haveCurrentPage = true;
        }
        return result;
    }

    private void flushPage (boolean containsEndOfStream) throws IOException {
        if (haveCurrentPage) {
            if (containsEndOfStream) {
                // The end-of-stream flag is patched into the already-built header only at flush
                // time.
                byte headerType = headerBuffer.get(HEADER_TYPE_OFFSET);
                headerType |= HT_EOS;
                headerBuffer.put(HEADER_TYPE_OFFSET, headerType);
            }

            headerBuffer.put(SEGMENT_COUNT_OFFSET, (byte) currentPageSegmentCount);

            // The header length is 27 fixed bytes plus one per lacing value, because the position
            // sits just after the last lacing byte.
            int headerLength = headerBuffer.position();
            int crc = 0;
            // The checksum reads backing arrays directly, from the position for the remaining
            // length. The header comes first, then each data slice in write order.
            crc = updateCrc(crc, headerBuffer.array(), 0, headerLength);
            for (ByteBuffer data : currentPageData) {
                crc = updateCrc(crc, data.array(), data.position(), data.remaining());
            }
            headerBuffer.position(CRC_OFFSET);
            headerBuffer.putInt(crc);
            // The buffer is rewound and limited to the header length so that writeBuffer emits
            // exactly the header bytes.
            headerBuffer.position(0);
            headerBuffer.limit(headerLength);

            os.writeBuffer(headerBuffer);
            for (ByteBuffer data : currentPageData) {
                os.writeBuffer(data);
            }

            haveCurrentPage = false;
            currentPageData.clear();
        }
    }

    /**
     * Builds one table entry of an MSB-first CRC-32 with polynomial 0x04c11db7. With an initial
     * value of 0 and no final XOR, this matches the Ogg page checksum.
     */
    private static int crc_entry(int i) {
        int r = i << 24;
        for (int j = 0; j < 8; j++) {
            if ((r & 0x80000000) != 0) {
                r = (r << 1) ^ 0x04c11db7;
            } else {
                r <<= 1;
            }
        }
        return r & 0xffffffff;
    }

    private static int[] crc_lookup = new int[256];

    static {
        for (int i = 0; i < crc_lookup.length; i++) {
            crc_lookup[i] = crc_entry(i);
        }
    }

    /**
     * Table-driven update: the top byte of the running CRC is XORed with the next data byte to
     * index the table, and the CRC shifts left by one byte.
     */
    private static int updateCrc(int crc, byte[] data, int dataOffset, int dataLength) {
        for (int i = 0; i < dataLength; i++) {
            crc = (crc << 8) ^ crc_lookup[((crc >>> 24) & 0xFF) ^ (data[dataOffset + i] & 0xFF)];
        }
        return crc;
    }
}
