/*
 * Trace recorder that records nothing: log() gives null, format gives an empty string, and each
 * startSpan returns a fresh no-op span.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.util.Log;

public class NoopTraceRecorder implements TraceRecorder {
    public static final NoopTraceRecorder INSTANCE = new NoopTraceRecorder();
    @Override
    public Log log() {
        // Callers receive null and must not log through it.
        return null;
    }

    @Override
    public String format(String msg) {
        return "";
    }

    @Override
    public TraceSpan startSpan(String name) {
        return new NoopTraceSpan();
    }
}
