package com.albenex.pss.manager.model.vds;

/**
 * The stage of a task a site does for the central server (sending an export or metadata).
 * Stored by ordinal.
 */
public enum VdsSiteTaskState {
    REQUESTED,
    QUEUED,
    PROCESSING,
    PROCESSED,
    UPLOADING,
    READY,
    RETRYING,
    ERR,
    DELETED
}
