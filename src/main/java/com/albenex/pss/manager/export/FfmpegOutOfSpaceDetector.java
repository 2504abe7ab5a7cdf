/*
 * Each detector made by the factory wraps one process output stream. It forwards every byte first,
 * then gathers characters into a line buffer. At each line break, and on close, it searches the
 * buffer for the message and sets the shared flag.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.util.process.ProcessUtils.FilterFactory;

import org.apache.commons.lang3.mutable.MutableBoolean;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Watches ffmpeg's error output for the operating system's "No space left on device" message and
 * raises a flag when it appears, so a failed export can be reported as a full drive. The output
 * passes through unchanged.
 */
public final class FfmpegOutOfSpaceDetector extends FilterOutputStream {

    static final String NO_SPACE_MESSAGE = "No space left on device";

    private final MutableBoolean outOfSpace;
    private final StringBuilder line = new StringBuilder();

    private FfmpegOutOfSpaceDetector(OutputStream out, MutableBoolean outOfSpace) {
        super(out);
        this.outOfSpace = outOfSpace;
    }

    public static FilterFactory createFactory(MutableBoolean outOfSpace) {
        return os -> new FfmpegOutOfSpaceDetector(os, outOfSpace);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        // Carriage returns also end a line, so ffmpeg's progress lines are checked and cleared
        // too. Characters past 4096 on one line are dropped, which keeps the buffer bounded, but
        // text beyond that point is not searched.
        if (b == '\n' || b == '\r') {
            checkLine();
        } else if (line.length() < 4096) {
            line.append((char) (b & 0xff));
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // ISO-8859-1 turns each byte into exactly one char, so no input can fail to decode, and
        // the ASCII message still matches.
        String text = new String(b, off, len, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                checkLine();
            } else if (line.length() < 4096) {
                line.append(c);
            }
        }
    }

    @Override
    public void close() throws IOException {
        checkLine();
        super.close();
    }

    private void checkLine() {
        if (line.indexOf(NO_SPACE_MESSAGE) >= 0) {
            // Every detector from one factory shares this flag object, so it is set under the
            // object's lock.
            synchronized (outOfSpace) {
                outOfSpace.setTrue();
            }
        }
        line.setLength(0);
    }
}
