package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;

import java.io.Closeable;
import java.util.function.Consumer;

/**
 * Asynchronous random access to the bytes of one stored media file, as used by the media server to
 * read indexes, frames and byte ranges.
 */
public interface MediaServerStream extends Closeable {

    /**
     * A key identifying the file's content, used to cache indexes built from it.
     */
    String getHashKey();

    /**
     * Passes the stream's length to the receiver, or null when the size cannot be found.
     */
    void streamSize(Consumer<Long> sizeReceiver, Metrics metrics);

    /**
     * Reads from startOffset up to endOffset (exclusive; null for end of file) in chunks.
     */
    void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics);

    /**
     * Reads count ranges, starting at index firstIndex of the arrays. Each range is passed to the
     * receiver with its index. With allowShort, a range cut off by the end of file is delivered
     * with isShort set instead of as an error.
     */
    void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver, boolean allowShort, Metrics metrics);

    @Override
    void close();
}
