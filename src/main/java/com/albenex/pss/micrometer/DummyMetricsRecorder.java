/*
 * Metrics recorder that records nothing, offered as one shared INSTANCE. The methods that return a
 * value give null, except the tagged withTimer, which returns a closeable that does nothing. The
 * Runnable and Callable overloads return without invoking what they were given.
 */
package com.albenex.pss.micrometer;

import java.util.concurrent.Callable;

public class DummyMetricsRecorder implements MetricsRecorder{
    public static final MetricsRecorder INSTANCE = new DummyMetricsRecorder();
    @Override
    public TimerRecorder createTimerRecorder(String metricName) {
        // Callers get null; a null resource in try-with-resources is skipped rather than closed.
        return null;
    }

    @Override
    public AutoCloseable withTimer(String metricName, String... tags) {
        // A no-op closeable, so callers can still use the result in try-with-resources.
        return () -> {};
    }

    @Override
    public void withTimer(String metricName, Runnable runnable) {
        // do nothing
    }

    @Override
    public <T> T withTimer(String metricName, Callable<T> callable) throws Exception{
        return null;
    }

    @Override
    public void incrementCounter(String metricName) {
        // do nothing
    }

    @Override
    public void incrementCounter(String metricName, String... tags) {
        // do nothing
    }

    @Override
    public void incrementCounter(String metricName, double amount) {
        // do nothing
    }

    @Override
    public <T extends Number> T createGauge(String metricName, T value) {
        return null;
    }
}
