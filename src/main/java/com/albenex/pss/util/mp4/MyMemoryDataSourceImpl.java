/*
 * Serves reads, seeks and mapped ranges over one in-memory buffer. Read and the position methods
 * share the slice's position under the object's lock, while map and transferTo work on duplicates
 * and leave that position where it is.
 */
package com.albenex.pss.util.mp4;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import com.googlecode.mp4parser.DataSource;

/**
 * A {@link DataSource} over bytes in memory. Positions are relative to the buffer's position
 * when given, the caller's buffer is never moved, and mapped ranges are independent slices.
 */
public class MyMemoryDataSourceImpl implements DataSource {

    /**
     * Offset 0 is the given buffer's position at construction; the slice shares its content.
     */
    private final ByteBuffer data;

    public MyMemoryDataSourceImpl(byte[] data) {
        this(ByteBuffer.wrap(data));
    }

    public MyMemoryDataSourceImpl(ByteBuffer data) {
        this.data = data.slice();
    }

    @Override
    public synchronized int read(ByteBuffer byteBuffer) throws IOException {
        if (!data.hasRemaining()) {
            // At the end, -1 is returned only when the caller has room; a full target gets 0.
            return byteBuffer.hasRemaining() ? -1 : 0;
        }
        int n = Math.min(byteBuffer.remaining(), data.remaining());
        // A duplicate with a lowered limit copies exactly n bytes without changing this buffer's
        // limit.
        ByteBuffer part = data.duplicate();
        part.limit(part.position() + n);
        byteBuffer.put(part);
        data.position(data.position() + n);
        return n;
    }

    @Override
    public long size() throws IOException {
        return data.capacity();
    }

    @Override
    public synchronized long position() throws IOException {
        return data.position();
    }

    @Override
    public synchronized void position(long nuPos) throws IOException {
        data.position(toInt(nuPos));
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        ByteBuffer part = map(position, count);
        long written = 0;
        while (part.hasRemaining()) {
            written += target.write(part);
        }
        return written;
    }

    @Override
    public ByteBuffer map(long startPosition, long size) throws IOException {
        int start = toInt(startPosition);
        // The end is clamped to the data, so map(90, 20) over 100 bytes yields the last 10.
        int end = toInt(Math.min(data.capacity(), startPosition + size));
        ByteBuffer part = data.duplicate();
        part.limit(end);
        part.position(start);
        return part.slice();
    }

    @Override
    public void close() throws IOException {
        // nothing to release
    }

    private static int toInt(long value) throws IOException {
        // Positions outside int range cannot address a ByteBuffer, so they fail as IOException.
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new IOException("position out of range: " + value);
        }
        return (int) value;
    }
}
