package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.webserver.api.PssOpenApiResource;

import io.swagger.v3.oas.models.security.SecurityScheme;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.cxf.jaxrs.openapi.OpenApiFeature;

/**
 * The CXF feature that serves the OpenAPI document of the main web API group (openapi.json) from
 * the resources marked {@link IncludeInOpenApi}, with the API key security schemes the resources
 * name.
 */
public class PssOpenApiFeature {

    private PssOpenApiFeature() {
    }

    public static OpenApiFeature create() {
        OpenApiFeature feature = new OpenApiFeature();
        feature.setScannerClass(PssOpenApiResource.PssScanner.class.getName());
        feature.setUseContextBasedConfig(true);
        feature.setScan(false);
        feature.setPrettyPrint(true);
        feature.setSupportSwaggerUi(false);
        feature.setTitle(OpenApiGroup.MAIN.getDescription());
        feature.setVersion(Version.getVdsReportedVersion());

        Map<String, SecurityScheme> schemes = new LinkedHashMap<>();
        schemes.put("Api-Key-Basic", new SecurityScheme().type(SecurityScheme.Type.HTTP).scheme("basic"));
        schemes.put("Api-Key-Digest", new SecurityScheme().type(SecurityScheme.Type.HTTP).scheme("digest"));
        feature.setSecurityDefinitions(schemes);
        return feature;
    }
}
