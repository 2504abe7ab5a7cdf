package com.albenex.pss.util.redact;

/**
 * The brightness change that the redaction filter applies.
 */
public enum RedactFilterBrightness {
    NOOP,
    V_DARK,
    DARK,
    NORMAL,
    BRIGHT,
    V_BRIGHT
}
