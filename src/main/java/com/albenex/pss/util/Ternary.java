package com.albenex.pss.util;

/**
 * A yes/no answer that may not be known yet (OTHER).
 */
public enum Ternary {
    FALSE,
    TRUE,
    OTHER;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    /** Whether the answer is not known. */
    public boolean isOther() {
        return this == OTHER;
    }

    /** TRUE or FALSE for a known answer, OTHER for null. */
    public static Ternary fromBoolean(Boolean value) {
        return value == null ? OTHER : (value ? TRUE : FALSE);
    }

    /** true or false, or null for OTHER. */
    public Boolean toBoolean() {
        return this == OTHER ? null : this == TRUE;
    }
}
