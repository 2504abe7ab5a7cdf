package com.albenex.pss.manager.model.vds;

/** SKELETON */
public enum VdsSiteTaskState {
    DELETED, ERR, PROCESSED, PROCESSING, QUEUED, READY, REQUESTED, RETRYING, UPLOADING;
}
