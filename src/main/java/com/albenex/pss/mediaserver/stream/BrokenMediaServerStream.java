/*
 * Implements MediaServerStream with no data behind it: each size query, read or multi-read posts
 * one task to the given executor that reports failure, so callers get their answer through the
 * usual callbacks.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A stream that could not be opened: every request fails with the stored error, delivered through
 * the given executor.
 */
public class BrokenMediaServerStream implements MediaServerStream {

    private final Executor executor;
    private final String error;

    public BrokenMediaServerStream(Executor executor, String error) {
        this.executor = executor;
        this.error = error;
    }

    @Override
    public String getHashKey() {
        // Keyed by object identity, as there is no content to hash, so indexes cached by key are
        // not shared with any content key.
        return "broken:" + System.identityHashCode(this);
    }

    @Override
    public void streamSize(Consumer<Long> sizeReceiver, Metrics metrics) {
        // Null is the interface's answer for a size that cannot be found.
        executor.execute(() -> sizeReceiver.accept(null));
    }

    @Override
    public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
        // With eof and stopped both false and no receiveData call, the receiver sees only a failed
        // read.
        executor.execute(() -> receiver.finished(false, false, error));
    }

    @Override
    public void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver, boolean allowShort, Metrics metrics) {
        executor.execute(() -> {
            // One error per requested range, under its own index: firstIndex 3 and count 2 report
            // indexes 3 and 4.
            for (int i = firstIndex; i < firstIndex + count; i++) {
                receiver.dataRead(i, null, false, error);
            }
        });
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return "BrokenMediaServerStream: " + error;
    }
}
