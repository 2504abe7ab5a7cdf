package com.albenex.pss.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards everything written to it, counting the bytes; with a limit, writing more than the
 * limit throws {@link OverflowException}.
 */
public class NullOutputStream extends OutputStream {

    /** More bytes were written than the limit allows. */
    public static class OverflowException extends IOException {
        private static final long serialVersionUID = 1L;

        public OverflowException(String message) {
            super(message);
        }
    }

    private final long limit;
    private long count;

    /** A stream without a limit. */
    public NullOutputStream() {
        this(Long.MAX_VALUE);
    }

    public NullOutputStream(long limit) {
        this.limit = limit;
    }

    @Override
    public void write(int b) throws IOException {
        add(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        add(len);
    }

    private void add(long n) throws OverflowException {
        if (count + n > limit) {
            throw new OverflowException("More than " + limit + " bytes written");
        }
        count += n;
    }

    /** The number of bytes written. */
    public long getCount() {
        return count;
    }
}
