package com.albenex.pss.util;

import java.io.OutputStream;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

/**
 * The console log handler used under JUnit: like ConsoleHandler, but writing to standard output
 * (which test runners capture per test) instead of standard error.
 */
public class JunitConsoleHandler extends ConsoleHandler {

    public JunitConsoleHandler() {
        setOutputStream(System.out);
    }

    /**
     * Ignores the standard error stream that ConsoleHandler's constructor sets, so that replacing it
     * with standard output does not close standard error.
     */
    @Override
    protected synchronized void setOutputStream(OutputStream out) {
        if (out != System.err) {
            super.setOutputStream(out);
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
