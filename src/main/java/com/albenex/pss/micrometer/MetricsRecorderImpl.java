/*
 * Records Micrometer metrics in the injected registry, naming each one through the
 * MetricNameBuilder according to its type. The counter, gauge and tagged-timer methods catch
 * failures and log a warning, so a metrics error does not reach the caller. The Runnable and
 * Callable timers do not catch anything, so exceptions from the timed work propagate.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.util.Log;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;

@Component
public class MetricsRecorderImpl implements MetricsRecorder {
    private static final Log LOG = Log.makeLog();
    private static final String COUNTER_ERROR_MSG_TEMPLATE = "Failed to increment counter: {}";

    private final MeterRegistry meterRegistry;
    private final MetricNameBuilder nameBuilder;

    public MetricsRecorderImpl(MeterRegistry meterRegistry, MetricNameBuilder nameBuilder) {
        this.meterRegistry = meterRegistry;
        this.nameBuilder = nameBuilder;
    }

    @Override
    public TimerRecorder createTimerRecorder(String metricName) {
        // Timing starts when the TimerRecorderImpl is constructed and is recorded when it is
        // closed.
        return new TimerRecorderImpl(meterRegistry, nameBuilder.build(MetricNameBuilder.MetricType.TIMER, metricName));
    }

    @Override
    public AutoCloseable withTimer(String metricName, String... tags) {
        try {
            // Tags must pair up, so "reason","reports" is accepted while a three-element array is
            // skipped with a warning; a null array passes this check.
            if (tags != null && tags.length % 2 != 0) {
                LOG.warn("Tags must be provided as key/value pairs. Skipping metric: {}", metricName);
                return () -> {};  // Return no-op AutoCloseable
            }
            // The sample starts before the timer is looked up, so lookup time is included in the
            // measurement.
            var sample = Timer.start(meterRegistry);
            var timer = meterRegistry.timer(nameBuilder.build(MetricNameBuilder.MetricType.TIMER, metricName), tags);
            // Closing the returned handle records the elapsed time; a failure while stopping is
            // only logged.
            return () -> {
                try {
                    sample.stop(timer);
                } catch (Exception e) {
                    LOG.warn("Failed to stop timer for metric: {}", metricName, e);
                }
            };
        } catch (Exception e) {
            LOG.warn("Failed to start timer for metric: {}", metricName, e);
            return () -> {};  // Return no-op AutoCloseable
        }
    }

    @Override
    public void withTimer(String metricName, Runnable runnable) {
        var timer = meterRegistry.timer(nameBuilder.build(MetricNameBuilder.MetricType.TIMER, metricName));
        timer.record(runnable);
    }

    @Override
    public <T> T withTimer(String metricName, Callable<T> callable) throws Exception {
        var timer = meterRegistry.timer(nameBuilder.build(MetricNameBuilder.MetricType.TIMER, metricName));
        // Exceptions thrown by the callable propagate to the caller through the declared throws
        // Exception.
        return timer.recordCallable(callable);
    }

    @Override
    public void incrementCounter(String metricName) {
        try {
            meterRegistry.counter(nameBuilder.build(MetricNameBuilder.MetricType.COUNTER, metricName)).increment();
        } catch (Exception e) {
            LOG.warn(COUNTER_ERROR_MSG_TEMPLATE, metricName, e);
        }
    }

    @Override
    public void incrementCounter(String metricName, String... tags) {
        try {
            meterRegistry.counter(nameBuilder.build(MetricNameBuilder.MetricType.COUNTER, metricName), tags).increment();
        } catch (Exception e) {
            LOG.warn(COUNTER_ERROR_MSG_TEMPLATE, metricName, e);
        }
    }

    @Override
    public void incrementCounter(String metricName, double amount) {
        try {
            meterRegistry.counter(nameBuilder.build(MetricNameBuilder.MetricType.COUNTER, metricName)).increment(amount);
        } catch (Exception e) {
            LOG.warn(COUNTER_ERROR_MSG_TEMPLATE, metricName, e);
        }
    }

    @Override
    public <T extends Number> T createGauge(String metricName, T value) {
        try {
            // Micrometer keeps only a weak reference to a gauge's object, so callers should hold
            // on to the returned value for the gauge to keep reporting.
            return meterRegistry.gauge(nameBuilder.build(MetricNameBuilder.MetricType.GAUGE, metricName), value);
        } catch (Exception e) {
            LOG.warn("Failed to create gauge: {}", metricName, e);
            // On failure the caller's own value is returned, so the calling code proceeds the same
            // way without a gauge.
            return value;
        }
    }
}
