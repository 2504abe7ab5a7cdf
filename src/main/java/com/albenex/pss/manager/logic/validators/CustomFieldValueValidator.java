package com.albenex.pss.manager.logic.validators;

/**
 * A check of custom field values that is done in code rather than by a stored pattern, registered
 * with CustomFieldValidationLogic under its name.
 */
public interface CustomFieldValueValidator {

    /** The name the validator is registered and found under. */
    String getName();

    /** What a valid value is, for the message shown when a value is refused. */
    String getDescription();

    boolean isValid(String value);
}
