package com.albenex.pss.manager.metadata;

/**
 * How a {@link JsonRedact} field is shown when an object is written for logs or audit.
 */
public enum JsonRedactionAction {
    /** Leave the field out. */
    HIDE,
    /** Replace a non-empty value by "...". */
    ELLIPSIS,
    /** For a map or object, keep the keys and replace every value by "...". */
    KEYS
}
