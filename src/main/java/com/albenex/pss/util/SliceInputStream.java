package com.albenex.pss.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.BoundedInputStream;

public class SliceInputStream extends FilterInputStream {

    /** The bytes [start, start + length) of the stream. */
    public SliceInputStream(InputStream stream, long start, long length) throws IOException {
        super(get(stream, start, length));
    }

    public static BoundedInputStream get(InputStream stream, long start, long length) throws IOException {
        if (length < 0) {
            throw new IllegalArgumentException("Invalid length provided");
        }
        // skip may skip fewer bytes than asked, so it is repeated until start is reached or it skips none.
        long skipped = 0;
        for (long n; skipped < start && (n = stream.skip(start - skipped)) > 0; ) {
            skipped += n;
        }
        if (skipped < start) {
            throw new IOException("Unable to skip leading bytes to start of slice");
        }
        return BoundedInputStream.builder().setInputStream(stream).setMaxCount(length).get();
    }
}
