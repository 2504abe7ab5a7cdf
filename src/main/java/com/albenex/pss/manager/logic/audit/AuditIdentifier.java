package com.albenex.pss.manager.logic.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the field that names an object in audit texts (for example a profile's name), both for the
 * audited object itself and when the object is an element of an audited collection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AuditIdentifier {
}
