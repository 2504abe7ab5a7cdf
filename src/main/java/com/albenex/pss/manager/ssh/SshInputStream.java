package com.albenex.pss.manager.ssh;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream read from an SSH channel: the IllegalStateException the SSH library throws when
 * the connection drops in the middle of a read becomes an {@link SshConnectionLost}, so readers
 * only have to handle IOException.
 */
public class SshInputStream extends FilterInputStream {

    public SshInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        try {
            return super.read();
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            return super.read(b, off, len);
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        try {
            return super.skip(n);
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }
    }

    @Override
    public int available() throws IOException {
        try {
            return super.available();
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } catch (IllegalStateException e) {
            throw new SshConnectionLost(e);
        }
    }
}
