package com.albenex.pss.manager.model;

/** SKELETON */
public enum TrackedExportStatus {
    FAIL, NO, YES;
}
