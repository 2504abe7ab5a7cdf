package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a digest of the bytes written through an output stream, so an upload can be checked
 * against the checksum the client sent.
 */
public class StreamDigester {

    private final MessageDigest messageDigest;

    /**
     * @param algorithm a MessageDigest algorithm name, such as "SHA-256" or "MD5"
     */
    public StreamDigester(String algorithm) {
        try {
            this.messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm " + algorithm, e);
        }
    }

    /** Wraps the stream so that everything written through it is digested too. */
    public OutputStream eat(OutputStream out) {
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                messageDigest.update((byte) b);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                messageDigest.update(b, off, len);
                out.write(b, off, len);
            }
        };
    }

    /** The digest of what has been written, as lower-case hex; the digester starts again after. */
    public String digest() {
        return StringUtil.toHex(messageDigest.digest());
    }
}
