package com.albenex.pss.user.importer.tool.report;

/**
 * Where a task is: waiting, being sent, done, failed, or needing nothing.
 */
public enum TaskStatus {
    PENDING,
    PROCESSING,
    SUCCESSFUL,
    ERROR,
    NO_ACTION_REQUIRED
}
