/*
 * Records timers, counters and gauges by base name, leaving naming and the backing registry to the
 * implementation. The varargs tag methods take alternating keys and values.
 */
package com.albenex.pss.micrometer;

import java.util.concurrent.Callable;

public interface MetricsRecorder {
    /**
     * The key and value form one tag pair, passed as "reason", "reports" to the varargs methods.
     */
    public static final String TAG_REASON = "reason";
    public static final String REASON_REPORTS = "reports";

    TimerRecorder createTimerRecorder(String metricName);

    AutoCloseable withTimer(String metricName, String... tags);

    void withTimer(String metricName, Runnable runnable);
    <T> T withTimer(String metricName, Callable<T> callable) throws Exception;

    void incrementCounter(String metricName);
    void incrementCounter(String metricName, String... tags);
    void incrementCounter(String metricName, double amount);

    <T extends Number> T createGauge(String metricName, T value);
}
