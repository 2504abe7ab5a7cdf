/*
 * Sets up Micrometer's global composite registry. A JMX registry is always added. An OTLP export
 * registry is added when either the init settings or the environment enables OpenTelemetry.
 * Registration skips a registry whose type is already present, so repeated configuration does not
 * add duplicates.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.manager.model.InitSettings;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.jmx.JmxMeterRegistry;
import io.micrometer.registry.otlp.OtlpMeterRegistry;

public class MeterRegistryConfigurator {
    public static MeterRegistry configureDefault(InitSettings initSettings) {
        var jmxMeterRegistry = new JmxMeterRegistry(JmxConfigBuilder.createDefault(), Clock.SYSTEM);
        configureWith(jmxMeterRegistry);

        if (initSettings.isOpenTelemetryEnabled() || isOtelEnabledGlobally()) {
            var otelConfig = OtlpConfigBuilder.createDefault();
            var otlpMeterRegistry = new OtlpMeterRegistry(otelConfig, Clock.SYSTEM);
            configureWith(otlpMeterRegistry);
        }

        // Returns the global composite rather than either registry built here, so callers see
        // every registry that was added.
        return Metrics.globalRegistry;
    }

    public static void configureWith(MeterRegistry meterRegistry) {
        // A new registry is dropped when an existing one has the same class or a superclass of it,
        // so a second JMX registry built on a later call is simply discarded.
        if (Metrics.globalRegistry.getRegistries().stream().noneMatch(registry -> registry.getClass().isAssignableFrom(meterRegistry.getClass()))) {
            Metrics.globalRegistry.add(meterRegistry);
        }
    }

    private static boolean isOtelEnabledGlobally() {
        // An unset variable parses as false, and only a case-insensitive "true" enables OTLP.
        return Boolean.parseBoolean(System.getenv("OTEL_JAVAAGENT_ENABLED"));
    }
}
