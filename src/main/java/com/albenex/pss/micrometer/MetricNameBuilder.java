/*
 * Maps a metric type and base name to a full metric name.
 */
package com.albenex.pss.micrometer;

public interface MetricNameBuilder {
    String build(MetricType metricType, String baseName);

    enum MetricType {
        TIMER,
        COUNTER,
        GAUGE
    }
}
