package com.albenex.pss.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes on a stream without its first bytes: the given number of bytes are read and thrown away
 * before the first read.
 */
public class TailInputStream extends FilterInputStream {

    private long toDiscard;

    public TailInputStream(InputStream in, long discard) {
        super(in);
        this.toDiscard = discard;
    }

    private void discard() throws IOException {
        byte[] buf = new byte[8192];
        while (toDiscard > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, toDiscard));
            if (n < 0) {
                toDiscard = 0;
                break;
            }
            toDiscard -= n;
        }
    }

    @Override
    public int read() throws IOException {
        discard();
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        discard();
        return super.read(b, off, len);
    }
}
