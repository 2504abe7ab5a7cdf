package com.albenex.pss.manager.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A filter on a stream of text (such as a process's output) that passes the bytes on and hands
 * each complete line, without its line end, to {@link #parseLine(String)}. Text is read as
 * UTF-8; a last line without a line end is handed on when the stream is flushed at close.
 */
public abstract class LineParser extends FilterOutputStream {

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public LineParser(OutputStream out) {
        super(out);
    }

    /** Called with each line. */
    protected abstract void parseLine(String line);

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        if (b == '\n') {
            endLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        for (int i = off; i < off + len; i++) {
            if (b[i] == '\n') {
                endLine();
            } else {
                line.write(b[i]);
            }
        }
    }

    private void endLine() {
        String s = line.toString(StandardCharsets.UTF_8);
        line.reset();
        if (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        parseLine(s);
    }

    @Override
    public void close() throws IOException {
        if (line.size() > 0) {
            endLine();
        }
        super.close();
    }
}
