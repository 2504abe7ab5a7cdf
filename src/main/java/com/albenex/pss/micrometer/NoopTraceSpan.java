/*
 * Trace span that does nothing; child spans are the shared INSTANCE rather than new objects.
 */
package com.albenex.pss.micrometer;

public class NoopTraceSpan implements TraceSpan {
    public static final TraceSpan INSTANCE = new NoopTraceSpan();
    @Override
    public TraceSpan newChildSpan(String name) {
        return INSTANCE;
    }

    @Override
    public void addEvent(String name) {
        // no-op
    }

    @Override
    public void close() {
        // no-op
    }
}
