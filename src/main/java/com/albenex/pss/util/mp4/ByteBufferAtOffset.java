package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;

/**
 * Bytes to be written at an absolute position of an output file, such as an mdat header that is
 * rewritten once the size of its data is known.
 */
public class ByteBufferAtOffset {

    /** The absolute file position at which {@link #data} is written. */
    public final long offset;

    /** The bytes to write; consumed by the writer. */
    public final ByteBuffer data;

    public ByteBufferAtOffset(long offset, ByteBuffer data) {
        this.offset = offset;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ByteBufferAtOffset[offset=" + offset + ", length=" + (data == null ? 0 : data.remaining()) + "]";
    }
}
