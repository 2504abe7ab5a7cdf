package com.albenex.pss.util;

import com.albenex.pss.manager.util.LineParser;

import java.io.OutputStream;

/**
 * A filter on a stream of text that passes the bytes on and appends each line, followed by a
 * newline, to a StringBuilder.
 */
public class LineCollector extends LineParser {

    private final StringBuilder lines;

    public LineCollector(OutputStream out, StringBuilder lines) {
        super(out);
        this.lines = lines;
    }

    @Override
    protected void parseLine(String line) {
        synchronized (lines) {
            lines.append(line).append('\n');
        }
    }
}
