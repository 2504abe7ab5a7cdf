package com.albenex.pss.manager.model.calipsa;

/** SKELETON */
public enum ProjectStatus {
    ANALYSIS_ERROR, COMPOSING, DELETED, EXPORT_ERROR, PROCESSING, READY, REDACTED, REDACTED_CLONED, RENDERING;
}
