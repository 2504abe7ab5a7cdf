package com.albenex.pss.util.jpeg;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the markers of a JPEG image: the frame header (SOFn) gives the size to the metadata, and
 * each application segment (APPn, such as Exif) goes to the handler if there is one.
 */
public class JpegParser {

    /** Receives the application segments of the image. */
    public interface SegmentHandler {
        /** The APPn segment number (0 to 15) and its data, without marker and length. */
        void appSegment(int n, ByteBuffer data) throws IOException;
    }

    private final BasicJpegMetadata metadata;
    private final SegmentHandler handler;

    public JpegParser(BasicJpegMetadata metadata, SegmentHandler handler) {
        this.metadata = metadata;
        this.handler = handler;
    }

    /** Reads the image's headers up to the start of the scan data. */
    public void parse(byte[] jpeg) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(jpeg);
        if (bb.remaining() < 4 || (bb.get() & 0xff) != 0xff || (bb.get() & 0xff) != 0xd8) {
            throw new IOException("Not a JPEG image");
        }
        boolean sizeFound = false;
        while (bb.remaining() >= 4) {
            int b = bb.get() & 0xff;
            if (b != 0xff) {
                throw new IOException("Bad JPEG marker at " + (bb.position() - 1));
            }
            int marker = bb.get() & 0xff;
            while (marker == 0xff && bb.hasRemaining()) {
                marker = bb.get() & 0xff; // fill bytes
            }
            if (marker == 0xd9 || marker == 0xda) {
                break; // end of image, or start of scan
            }
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                continue; // markers without a length
            }
            int length = bb.getShort() & 0xffff;
            if (length < 2 || length - 2 > bb.remaining()) {
                throw new IOException("Bad JPEG segment length");
            }
            ByteBuffer segment = bb.slice();
            segment.limit(length - 2);
            bb.position(bb.position() + length - 2);
            boolean sof = marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc;
            if (sof && segment.remaining() >= 5) {
                segment.get(); // sample precision
                int height = segment.getShort() & 0xffff;
                int width = segment.getShort() & 0xffff;
                metadata.setSize(width, height);
                sizeFound = true;
            } else if (marker >= 0xe0 && marker <= 0xef && handler != null) {
                handler.appSegment(marker - 0xe0, segment);
            }
        }
        if (!sizeFound) {
            throw new IOException("No JPEG frame header");
        }
    }
}
