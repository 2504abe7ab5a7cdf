package com.albenex.pss.micrometer;

import io.micrometer.jmx.JmxConfig;

/**
 * Builds the configuration of the JMX meter registry: the registry's defaults, each of which a
 * JVM system property of the same name (such as jmx.domain) may override.
 */
public class JmxConfigBuilder {

    public static JmxConfig createDefault() {
        return System::getProperty;
    }
}
