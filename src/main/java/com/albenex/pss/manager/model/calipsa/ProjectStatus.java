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
    DELETED;

    /** Whether the redaction service is working on the project (analysing, composing or rendering). */
    public boolean isActiveState() {
        return this == PROCESSING || this == COMPOSING || this == RENDERING;
    }

    /** Whether the redaction service is rendering (exporting) a redacted clip. */
    public boolean isActiveExportState() {
        return this == RENDERING;
    }
}
