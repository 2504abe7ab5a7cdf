/*
 * Serves size, ranged-read and multi-range requests for one stored name through a RangeReader; the
 * first constructor adapts a driver into one. Each request posts one task to the executor and
 * reports through the receiver's callbacks, never by throwing. streamRead reads in chunks of at
 * most 64 KiB and waits for each chunk to be acknowledged before reading the next, so a slow
 * receiver slows the reads. close only sets a flag that running tasks check between chunks and
 * ranges.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Media stream over one file of a file store driver. Each request runs on the executor (or on the
 * caller's thread when there is none) and reads through the driver's read method, so it works
 * for any driver, including encrypting ones.
 */
public class FileStoreDriverMediaServerStream implements MediaServerStream {

    private static final Log LOG = Log.makeLog();

    private static final int CHUNK_SIZE = 64 * 1024;

    /**
     * Where the bytes come from.
     */
    public interface RangeReader {
        long getLength(String name) throws IOException;

        InputStream read(String name, long offset, Long length) throws IOException;
    }

    private final RangeReader driver;
    private final String name;
    private final Executor executor;
    private final String hashKey;
    /**
     * Volatile so a close on another thread is seen by reading loops already running.
     */
    private volatile boolean closed;

    public FileStoreDriverMediaServerStream(FileStoreDriver driver, String name, Executor executor, String hashKey) {
        this(new RangeReader() {
            @Override
            public long getLength(String n) throws IOException {
                return driver.getLength(n);
            }

            @Override
            public InputStream read(String n, long offset, Long length) throws IOException {
                // forcePlaintext is false, so an encrypting driver hands back decrypted bytes.
                return driver.read(n, offset, length, false);
            }

            @Override
            public String toString() {
                return driver.toString();
            }
        }, name, executor, hashKey);
    }

    public FileStoreDriverMediaServerStream(RangeReader driver, String name, Executor executor, String hashKey) {
        this.driver = driver;
        this.name = name;
        // With Runnable::run each task runs on the calling thread, so the request blocks and its
        // callbacks fire before it returns.
        this.executor = executor != null ? executor : Runnable::run;
        this.hashKey = hashKey;
    }

    @Override
    public String getHashKey() {
        return hashKey;
    }

    @Override
    public void streamSize(Consumer<Long> sizeReceiver, Metrics metrics) {
        executor.execute(() -> {
            Long size;
            try {
                // A failed length lookup is reported as a null size instead of an exception.
                size = driver.getLength(name);
            } catch (IOException e) {
                LOG.warn("Cannot get size of %s: %s", name, e.getMessage());
                size = null;
            }
            sizeReceiver.accept(size);
        });
    }

    @Override
    public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
        executor.execute(() -> {
            // endOffset is exclusive: start 100, end 300 reads 200 bytes; an end before the start
            // clamps to 0 and readChunk finishes at once because nothing is left.
            Long length = endOffset == null ? null : Math.max(0, endOffset - startOffset);
            try (InputStream in = driver.read(name, startOffset, length)) {
                readChunk(in, startOffset, endOffset, receiver);
            } catch (IOException e) {
                // Failures while opening or reading are reported through finished with both flags
                // false and the message.
                receiver.finished(false, false, "Error reading " + name + ": " + e.getMessage());
            }
        });
    }

    /**
     * Sends chunks until the end, a stop request or an error. The callback is synchronous for
     * most receivers; a receiver that acknowledges later blocks this reader until it does.
     */
    private void readChunk(InputStream in, long startOffset, Long endOffset, StreamReadReceiver receiver) throws IOException {
        long offset = startOffset;
        while (!closed) {
            int want = CHUNK_SIZE;
            if (endOffset != null) {
                long left = endOffset - offset;
                if (left <= 0) {
                    receiver.finished(true, false, null);
                    return;
                }
                // With 100000 bytes left, the first chunk asks for 65536 and the next for 34464.
                want = (int) Math.min(want, left);
            }
            // readNBytes blocks until want bytes or end of data, so only the end of data gives a
            // shorter buffer.
            byte[] buf = in.readNBytes(want);
            if (buf.length == 0) {
                receiver.finished(true, false, null);
                return;
            }
            // A fresh lock and flag pair per chunk, so an acknowledgement can only mark the chunk
            // it was given for.
            final Object ackLock = new Object();
            final boolean[] ack = new boolean[2]; // [0]=acknowledged, [1]=stop
            receiver.receiveData(offset, ByteBuffer.wrap(buf), stop -> {
                synchronized (ackLock) {
                    ack[0] = true;
                    ack[1] = stop;
                    ackLock.notifyAll();
                }
            });
            synchronized (ackLock) {
                while (!ack[0] && !closed) {
                    try {
                        // The one-second timeout lets a close, which does not notify, be noticed
                        // while waiting.
                        ackLock.wait(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        receiver.finished(false, true, "interrupted");
                        return;
                    }
                }
            }
            // If waiting ended because of close, the stop flag is still false; the outer loop then
            // sees closed and reports "stream closed".
            if (ack[1]) {
                receiver.finished(false, true, null);
                return;
            }
            offset += buf.length;
            // A short chunk means the data has ended, so no further read is tried.
            if (buf.length < want) {
                receiver.finished(true, false, null);
                return;
            }
        }
        receiver.finished(false, true, "stream closed");
    }

    @Override
    public void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver, boolean allowShort, Metrics metrics) {
        executor.execute(() -> {
            // Each range opens its own stream; a failed or closed range is reported for its index
            // and the loop goes on to the rest.
            for (int i = firstIndex; i < firstIndex + count; i++) {
                if (closed) {
                    receiver.dataRead(i, null, false, "stream closed");
                    continue;
                }
                // The cast is needed because an int argument would not box to Long.
                try (InputStream in = driver.read(name, offsets[i], (long) lengths[i])) {
                    byte[] buf = in.readNBytes(lengths[i]);
                    // With allowShort a short buffer is passed on, flagged as short; without it,
                    // the EOFException below is reported as an error for that index.
                    boolean isShort = buf.length < lengths[i];
                    if (isShort && !allowShort) {
                        throw new EOFException("short read at offset " + offsets[i] + " (" + buf.length + " of " + lengths[i] + ")");
                    }
                    receiver.dataRead(i, ByteBuffer.wrap(buf), isShort, null);
                } catch (IOException e) {
                    receiver.dataRead(i, null, false, "Error reading " + name + ": " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return driver + "/" + name;
    }
}
