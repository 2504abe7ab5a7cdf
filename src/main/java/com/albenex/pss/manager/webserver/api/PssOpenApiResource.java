package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.OpenApiGroup;

import io.swagger.v3.jaxrs2.integration.JaxrsAnnotationScanner;
import io.swagger.v3.oas.integration.api.OpenAPIConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * OpenAPI support of the web API: the scanner that picks the resource classes of one
 * {@link OpenApiGroup} for a generated document.
 */
public class PssOpenApiResource {

    /** User-defined option of the OpenAPI configuration that names the group to document. */
    public static final String GROUP_OPTION = "pss.openapi.group";

    private PssOpenApiResource() {
    }

    /**
     * Scans the root resources that PssWebService can register and keeps those marked
     * {@link IncludeInOpenApi} for the configured group (the main group when none is set).
     */
    public static class PssScanner extends JaxrsAnnotationScanner<PssScanner> {

        private OpenApiGroup group = OpenApiGroup.MAIN;

        public static Map<String, Object> createUserDefinedOptions(OpenApiGroup group) {
            Map<String, Object> options = new HashMap<>();
            options.put(GROUP_OPTION, group.name());
            return options;
        }

        @Override
        public void setConfiguration(OpenAPIConfiguration openApiConfiguration) {
            super.setConfiguration(openApiConfiguration);
            Map<String, Object> options = openApiConfiguration == null ? null : openApiConfiguration.getUserDefinedOptions();
            Object value = options == null ? null : options.get(GROUP_OPTION);
            if (value != null) {
                group = value instanceof OpenApiGroup g ? g : OpenApiGroup.valueOf(value.toString());
            }
        }

        @Override
        public Set<Class<?>> classes() {
            return Arrays.stream(PssWebService.getRootResourceClasses(true, true, true, true, true))
                .filter(cls -> {
                    IncludeInOpenApi include = cls.getAnnotation(IncludeInOpenApi.class);
                    return include != null && include.group() == group;
                })
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }
}
