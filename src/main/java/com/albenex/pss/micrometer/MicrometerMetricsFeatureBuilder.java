/*
 * Configures the global Micrometer registry and then builds an Apache CXF metrics feature that
 * records into it. The provider tags each request with CXF's standard tags plus JAX-RS operation
 * tags, picks up @Timed annotations through the default annotation provider, and uses default
 * metrics properties. The returned feature is what gets attached to CXF.
 */
package com.albenex.pss.micrometer;

import com.albenex.pss.manager.model.InitSettings;

import io.micrometer.core.instrument.Metrics;

import java.util.List;

import org.apache.cxf.metrics.MetricsFeature;
import org.apache.cxf.metrics.micrometer.MicrometerMetricsProperties;
import org.apache.cxf.metrics.micrometer.MicrometerMetricsProvider;
import org.apache.cxf.metrics.micrometer.provider.DefaultExceptionClassProvider;
import org.apache.cxf.metrics.micrometer.provider.DefaultTimedAnnotationProvider;
import org.apache.cxf.metrics.micrometer.provider.StandardTags;
import org.apache.cxf.metrics.micrometer.provider.StandardTagsProvider;
import org.apache.cxf.metrics.micrometer.provider.jaxrs.JaxrsOperationTagsCustomizer;
import org.apache.cxf.metrics.micrometer.provider.jaxrs.JaxrsTags;

public class MicrometerMetricsFeatureBuilder {
    public static MetricsFeature createDefault(InitSettings initSettings) {
        // The return value is ignored because the provider below takes Metrics.globalRegistry
        // directly, and that is the registry this call returns.
        MeterRegistryConfigurator.configureDefault(initSettings);

        var operationsCustomizer = new JaxrsOperationTagsCustomizer(new JaxrsTags());
        var tagsProvider = new StandardTagsProvider(
                new DefaultExceptionClassProvider(), new StandardTags()
        );
        var metricsProvider = new MicrometerMetricsProvider(Metrics.globalRegistry, tagsProvider, List.of(operationsCustomizer), new DefaultTimedAnnotationProvider(), new MicrometerMetricsProperties() );
        return new MetricsFeature(metricsProvider);
    }
}
