/*
 * Span that logs its own lifecycle through its recorder. A start line is logged on construction,
 * an event line for each addEvent, and an end line on close. Child spans come from the same
 * recorder, so they share its correlation id but carry no link to this span.
 */
package com.albenex.pss.micrometer;

public class LoggingTraceSpan implements TraceSpan {
    private final TraceRecorder traceRecorder;
    private final String name;

    public LoggingTraceSpan(TraceRecorder traceRecorder, final String name) {
        this.traceRecorder = traceRecorder;
        this.name = name;
        // Logging in the constructor means creating the span is what marks its start.
        this.traceRecorder.log().info(traceRecorder.format("start"), name);
    }

    @Override
    public TraceSpan newChildSpan(String name) {
        return traceRecorder.startSpan(name);
    }

    @Override
    public void addEvent(String eventName) {
        // Span "load" with event "done" logs the argument "load-done".
        traceRecorder.log().info(traceRecorder.format("event"), String.format("%s-%s", name, eventName));
    }

    @Override
    public void close() {
        traceRecorder.log().info(traceRecorder.format("end"), name);
    }
}
