package com.albenex.pss.manager.export;

/**
 * How original recordings are written into exports (export.original.fileType): as MP4, as MP4 with
 * AAC audio, or verbatim with their own file extension.
 */
public enum FileExportType {
    MP4,
    MP4_AAC,
    VERBATIM
}
