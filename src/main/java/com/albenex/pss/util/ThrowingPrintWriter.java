package com.albenex.pss.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * A PrintWriter that does not hide write errors: if writing failed, closing it throws an
 * UncheckedIOException.
 */
public class ThrowingPrintWriter extends PrintWriter {

    public ThrowingPrintWriter(Writer out) {
        super(out);
    }

    public ThrowingPrintWriter(OutputStream out) {
        super(out);
    }

    @Override
    public void close() {
        boolean failed = checkError();
        super.close();
        if (failed) {
            throw new UncheckedIOException(new IOException("Error writing"));
        }
    }
}
