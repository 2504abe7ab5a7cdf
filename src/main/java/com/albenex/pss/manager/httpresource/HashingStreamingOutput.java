/*
 * Wraps a StreamingOutput so that every byte it writes is also fed to a MessageDigest. After the
 * delegate finishes, the hex digest goes to a callback, for example to publish a checksum of the
 * response body.
 */
package com.albenex.pss.manager.httpresource;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Hex;

public class HashingStreamingOutput implements StreamingOutput {
    private final StreamingOutput delegate;
    private final String algorithm;
    private final Consumer<String> onDigestReady;

    public HashingStreamingOutput(StreamingOutput delegate, String algorithm, Consumer<String> onDigestReady) {
        this.delegate = delegate;
        this.algorithm = algorithm;
        this.onDigestReady = onDigestReady;
    }

    @Override
    public void write(OutputStream output) throws IOException, WebApplicationException {
        try {
            // An unknown algorithm name throws NoSuchAlgorithmException, which ends up wrapped in
            // WebApplicationException.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // Closing the DigestOutputStream also closes the response stream passed in.
            try (var digestOutput = new DigestOutputStream(output, md)) {
                delegate.write(digestOutput);
                digestOutput.flush();
            }
            // Hex.encodeHexString gives lowercase hex, 64 characters for SHA-256.
            var checksum = Hex.encodeHexString(md.digest());
            // Runs only after the whole body is written, so a failed write never reports a
            // checksum.
            onDigestReady.accept(checksum);
        } catch (Exception e) {
            // IO and web errors are rethrown as they are, and only other exceptions are wrapped.
            if (e instanceof IOException ioException) {
                throw ioException;
            } else if (e instanceof WebApplicationException webApplicationException) {
                throw webApplicationException;
            } else {
                throw new WebApplicationException("Error computing hash", e);
            }
        }
    }
}
