package com.albenex.pss.util.redact;

/**
 * The shape of an area that the redaction filter draws.
 */
public enum RedactFilterShape {
    TEXT
}
