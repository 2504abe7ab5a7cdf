package com.albenex.pss.manager.model.calipsa;

/**
 * The stage an automatic redaction project has reached. Stored by ordinal.
 */
public enum ProjectStatus {
    PROCESSING,
    READY,
    ANALYSIS_ERROR,
    COMPOSING,
    RENDERING,
    REDACTED,
    REDACTED_CLONED,
    EXPORT_ERROR,
    DELETED
}
