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
        if (stream.skip(start) < start) {
            throw new IOException("Unable to skip leading bytes to start of slice");
        }
        return BoundedInputStream.builder().setInputStream(stream).setMaxCount(length).get();
    }
}
