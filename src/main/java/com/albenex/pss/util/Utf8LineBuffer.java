package com.albenex.pss.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Splits UTF-8 data fed in pieces into lines (at '\n', a '\r' before it dropped) and hands each
 * line on. A line longer than the maximum is cut there: the rest of it, up to the line end, is
 * dropped, and {@link #getCurrentLineTruncated()} says so while the line is handed on.
 */
public class Utf8LineBuffer {

    /** Receives each line. */
    @FunctionalInterface
    public interface LineListener {
        void line(Utf8LineBuffer buffer, String line);
    }

    private final int maxLineLength;
    private final LineListener listener;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean truncated;

    public Utf8LineBuffer(int maxLineLength, LineListener listener) {
        this.maxLineLength = maxLineLength;
        this.listener = listener;
    }

    /** True if the line being handed on was longer than the maximum. */
    public boolean getCurrentLineTruncated() {
        return truncated;
    }

    public void feed(byte[] data) {
        for (byte b : data) {
            if (b == '\n') {
                endLine();
            } else if (line.size() < maxLineLength) {
                line.write(b);
            } else {
                truncated = true;
            }
        }
    }

    /** Hands on a last line that has no line end. */
    public void flush() {
        if (line.size() > 0 || truncated) {
            endLine();
        }
    }

    private void endLine() {
        String s = line.toString(StandardCharsets.UTF_8);
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        line.reset();
        listener.line(this, s);
        truncated = false;
    }
}
