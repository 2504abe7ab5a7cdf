/*
 * Builds full metric names by joining a prefix, the caller's base name and a suffix chosen by
 * metric type. Spring uses the no-argument constructor, which supplies the "vmex." prefix and the
 * ".timer", ".counter" and ".gauge" suffixes. For example COUNTER with base "reports" gives
 * "vmex.reports.counter".
 */
package com.albenex.pss.micrometer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultMetricNameBuilder implements MetricNameBuilder {
    private static final String DEFAULT_METRIC_PREFIX = "vmex.";
    private static final String DEFAULT_TIMER_METRIC_SUFFIX = ".timer";
    private static final String DEFAULT_COUNTER_METRIC_SUFFIX = ".counter";
    private static final String DEFAULT_GAUGE_METRIC_SUFFIX = ".gauge";

    private final String metricPrefix;
    private final String timerMetricSuffix;
    private final String counterMetricSuffix;
    private final String gaugeMetricSuffix;

    public DefaultMetricNameBuilder(String metricPrefix, String timerMetricSuffix, String counterMetricSuffix, String gaugeMetricSuffix) {
        this.metricPrefix = metricPrefix;
        this.timerMetricSuffix = timerMetricSuffix;
        this.counterMetricSuffix = counterMetricSuffix;
        this.gaugeMetricSuffix = gaugeMetricSuffix;
    }

    @Autowired
    public DefaultMetricNameBuilder() {
        this(DEFAULT_METRIC_PREFIX, DEFAULT_TIMER_METRIC_SUFFIX, DEFAULT_COUNTER_METRIC_SUFFIX, DEFAULT_GAUGE_METRIC_SUFFIX);
    }

    @Override
    public String build(MetricType metricType, String baseName) {
        // No separator is added here, so any dots must already be part of the prefix and suffixes.
        return metricPrefix + baseName + getMetricSuffix(metricType);
    }

    private String getMetricSuffix(MetricType metricType) {
        // A switch expression over the enum must cover every constant, so a new MetricType will
        // not compile until it is mapped here, and a null type throws NullPointerException.
        return switch (metricType) {
            case TIMER -> timerMetricSuffix;
            case COUNTER -> counterMetricSuffix;
            case GAUGE -> gaugeMetricSuffix;
        };
    }
}
