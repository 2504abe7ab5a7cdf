package com.albenex.pss.micrometer;

import io.micrometer.registry.otlp.OtlpConfig;

/**
 * Builds the configuration of the OpenTelemetry (OTLP) meter registry: the registry's defaults
 * (which follow the standard OTEL_* environment variables), each of which a JVM system property of
 * the same name (such as otlp.url or otlp.step) may override.
 */
public class OtlpConfigBuilder {

    public static OtlpConfig createDefault() {
        return System::getProperty;
    }
}
