package com.albenex.pss.manager.metadata;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field holding a secret (password, key, token) so that JSON written for logs and the
 * audit trail does not show it; see {@link JsonElementUtil#redact}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonRedact {
    JsonRedactionAction action() default JsonRedactionAction.HIDE;
}
