package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.AuditEntry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks how a field (or every field of a class) is audited when AuditLogic.auditDifference compares
 * an old and a new copy of an object. The event type and key are arrays so that "not given" can be
 * told apart; at most one value is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface AuditField {

    /** The event type under which a change of the field is logged. */
    AuditEntry.EventType[] eventType() default {};

    /** The UI text that names the field in the audit text; the field name when not given. */
    UiBundle.Key[] key() default {};

    /** The field is never audited. */
    boolean ignore() default false;

    /** Only the number of elements of a collection is audited, not the elements. */
    boolean limited() default false;

    /** The field is logged as JSON; a string is taken as JSON already. */
    boolean asJSON() default false;

    /** The field is logged as XML; a string is taken as XML already. */
    boolean asXML() default false;
}
