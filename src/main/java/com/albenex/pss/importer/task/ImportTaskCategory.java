package com.albenex.pss.importer.task;

/**
 * The kinds of import work a runner does: probing imported files for their media type, and piping
 * file data into storage.
 */
public enum ImportTaskCategory {
    PROBE,
    PIPE
}
