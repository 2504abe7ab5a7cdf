/*
 * Named span with events and children, closeable without a checked exception.
 */
package com.albenex.pss.micrometer;

public interface TraceSpan extends AutoCloseable {
    TraceSpan newChildSpan(String name);
    void addEvent(String name);

    @Override
    void close();
}
