package com.albenex.pss.manager.logic.export;

/**
 * The kinds of export job, each run by its own export runners so that one kind cannot hold up
 * another.
 */
public enum ExportJobCategory {
    NORMAL,
    AUTO_EXPORT,
    METADATA,
    UPLOAD,
    EVIDENCE_UPLOAD
}
