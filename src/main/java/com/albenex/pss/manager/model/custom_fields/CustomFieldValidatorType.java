package com.albenex.pss.manager.model.custom_fields;

/**
 * How a custom field validator checks values. Stored by ordinal.
 */
public enum CustomFieldValidatorType {
    PATTERN("pattern");

    private final String value;

    CustomFieldValidatorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The type with the given value or name, ignoring case.
     *
     * @throws IllegalArgumentException if there is none
     */
    public static CustomFieldValidatorType fromValue(String value) {
        for (CustomFieldValidatorType t : values()) {
            if (t.value.equalsIgnoreCase(value) || t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown validator type: " + value);
    }
}
