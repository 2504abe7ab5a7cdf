package com.albenex.pss.manager.webserver;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Puts a resource class into the published OpenAPI document of the given group. Resources
 * without it are left out of the generated documents.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IncludeInOpenApi {
    OpenApiGroup group() default OpenApiGroup.MAIN;
}
