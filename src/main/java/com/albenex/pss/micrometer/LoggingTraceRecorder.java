/*
 * Trace recorder that reports spans through a shared logger. Each recorder gets a random
 * correlation id, and every log line is prefixed with that id and the trace name. Spans are
 * LoggingTraceSpan instances that call back into format and log.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.util.Log;

import java.util.UUID;

public class LoggingTraceRecorder implements TraceRecorder {
    private static final Log LOG = Log.makeLog();
    /**
     * Generated once per recorder, so every span started from the same recorder logs the same id.
     */
    private final String correlationId = UUID.randomUUID().toString();
    private final String traceName;

    public LoggingTraceRecorder(final String traceName) {
        this.traceName = traceName;
    }

    @Override
    public TraceSpan startSpan(String spanName) {
        return new LoggingTraceSpan(this, spanName);
    }

    @Override
    public String format(String msg) {
        // The escaped %%s leaves a literal %s placeholder, for example "[id:export]: (start): %s",
        // which callers fill by passing the span name as the log argument.
        return String.format("[%s:%s]: (%s): %%s", correlationId, traceName, msg);
    }

    @Override
    public Log log() {
        return LOG;
    }
}
