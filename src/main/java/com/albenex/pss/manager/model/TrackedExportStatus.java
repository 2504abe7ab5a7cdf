package com.albenex.pss.manager.model;

/**
 * Whether a tracked export has been made: yes, no, or failed.
 */
public enum TrackedExportStatus {
    NO,
    YES,
    FAIL
}
