package com.albenex.pss.manager.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams: the one it filters and a copy.
 */
public class TeeOutputStream extends FilterOutputStream {

    private final OutputStream copy;
    private final boolean closeOut;
    private final boolean closeCopy;

    /**
     * @param closeOut close the filtered stream when this one is closed
     * @param closeCopy close the copy when this one is closed
     */
    public TeeOutputStream(OutputStream out, OutputStream copy, boolean closeOut, boolean closeCopy) {
        super(out);
        this.copy = copy;
        this.closeOut = closeOut;
        this.closeCopy = closeCopy;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        copy.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        copy.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
        copy.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        try {
            if (closeOut) {
                out.close();
            }
        } finally {
            if (closeCopy) {
                copy.close();
            }
        }
    }
}
