/*
 * Captures one log record in the shape the log formatters use, with @Expose marking the fields
 * Gson writes when it is set to require that annotation. A one-character message counts as a tick
 * and keeps only its message and date, plus a stack trace when a throwable is present.
 */
package com.albenex.pss.util;

import com.google.gson.annotations.Expose;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Optional;

class LogRecordMessage {
    static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Expose
    private String level;
    @Expose
    private String logger;
    @Expose
    private String thread;
    @Expose
    private Date date;
    @Expose
    private String source;
    @Expose
    private String message;
    @Expose
    private String stackTrace;
    private final boolean exception;

    LogRecordMessage(String loggerName, String level, String thread, String sourceClass, String sourceMethod, Date date, String message,
                     Optional<Throwable> throwable, Optional<String> filteredStackTrace) {
        this.message = message;
        this.exception = throwable.isPresent();
        this.date = date;
        // For a tick, logger, level, thread and source stay null; a throwable still adds the stack
        // trace, which is empty if none was filtered.
        if (!isTickMessage()) {
            this.logger = loggerName;
            // An empty level is stored as null, which toArgs turns into the info code.
            this.level = StringUtil.isNotEmpty(level) ? level : null;
            this.thread = thread;
            this.source = sourceClass + "." + sourceMethod;
        }
        if (exception) {
            this.stackTrace = filteredStackTrace.orElse("");
        }
    }

    boolean isTickMessage() {
        return message != null && message.length() == 1;
    }

    boolean isExceptionMessage() {
        return exception;
    }

    String getMessage() {
        return message;
    }

    String getLevel() {
        return level;
    }

    /**
     * Positional arguments for a format string, in the order shown; date must be non-null or this
     * throws.
     */
    Object[] toArgs(DateTimeFormatter dateFormat) {
        return new Object[]{
                this.logger,
                (this.level != null ? this.level : Log.INFO_CODE),
                this.thread,
                dateFormat.format(this.date.toInstant()),
                this.message,
                LINE_SEPARATOR,
                this.stackTrace
        };
    }
}
