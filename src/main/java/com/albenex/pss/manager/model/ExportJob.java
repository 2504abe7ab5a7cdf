package com.albenex.pss.manager.model;

/** SKELETON */
public class ExportJob {
    public enum ExportJobState {
        AWAITING_CONFIRMATION, CANCELLED, DELETED, FAILED, QUEUED, SUCCEEDED, UPLOADING;
    }
}
