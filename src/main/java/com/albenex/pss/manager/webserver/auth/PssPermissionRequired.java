package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssPermission;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a JAX-RS endpoint with the authentication it needs and the permissions the caller must
 * hold. The invoker (PssJaxrsInvokerOrchestrator) reads it before the method runs; a caller with
 * any one of the listed permissions is let through.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface PssPermissionRequired {

    /** Permissions of which the caller needs at least one; empty means any logged-in caller. */
    PssPermission[] value() default {};

    /** How the caller must be authenticated. */
    ApiAuthType type() default ApiAuthType.WEB;

    /** Also let a temporary (anonymous access link) visit through. */
    boolean anon() default false;
}
