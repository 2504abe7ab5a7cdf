package com.albenex.pss.util;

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

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
