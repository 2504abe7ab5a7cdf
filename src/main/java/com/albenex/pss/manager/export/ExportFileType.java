package com.albenex.pss.manager.export;

/**
 * What an exported file holds: media, or text (metadata and descriptions).
 */
public enum ExportFileType {
    MEDIA,
    TEXT
}
