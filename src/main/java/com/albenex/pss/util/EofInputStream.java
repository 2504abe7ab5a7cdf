package com.albenex.pss.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream through and remembers whether its end has been read.
 */
public class EofInputStream extends FilterInputStream {

    private volatile boolean eof;

    public EofInputStream(InputStream in) {
        super(in);
    }

    /** True once a read has met the end of the stream. */
    public boolean isEof() {
        return eof;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b < 0) {
            eof = true;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n < 0) {
            eof = true;
        }
        return n;
    }
}
