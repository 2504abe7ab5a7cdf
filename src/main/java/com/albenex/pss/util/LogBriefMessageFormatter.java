package com.albenex.pss.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * The plain log line format: date, level code, thread, logger and message on one line, then the
 * stack trace of any exception. A tick (a one character message) is written alone, without line
 * end, so that ticks form a row of dots.
 */
public class LogBriefMessageFormatter extends Formatter {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /** Arguments: 1 logger, 2 level code, 3 thread, 4 date, 5 message, 6 line end, 7 stack trace. */
    private static final String LINE_FORMAT = "%4$s %2$s [%3$s] %1$s: %5$s%6$s";

    @Override
    public String format(LogRecord record) {
        return performFormat(toMessage(record));
    }

    /** The record as a log message: level as its short code, message with its parameters, the thread, and the exception's stack trace. */
    static LogRecordMessage toMessage(LogRecord record) {
        Throwable thrown = record.getThrown();
        Optional<String> stackTrace = Optional.empty();
        if (thrown != null) {
            StringWriter sw = new StringWriter();
            try (PrintWriter pw = new PrintWriter(sw)) {
                thrown.printStackTrace(pw);
            }
            stackTrace = Optional.of(sw.toString());
        }
        return new LogRecordMessage(record.getLoggerName(), Log.getLevelShortCode(record.getLevel()),
                Thread.currentThread().getName(), record.getSourceClassName(), record.getSourceMethodName(),
                Date.from(record.getInstant()), new Formatter() {
                    @Override
                    public String format(LogRecord r) {
                        return formatMessage(r);
                    }
                }.format(record), Optional.ofNullable(thrown), stackTrace);
    }

    String performFormat(LogRecordMessage message) {
        if (message.isTickMessage()) {
            return message.getMessage();
        }
        Object[] args = message.toArgs(DATE_FORMAT);
        String line = String.format(LINE_FORMAT, args);
        if (message.isExceptionMessage()) {
            line += args[6];
        }
        return line;
    }
}
