package com.albenex.pss.manager.model;

/** SKELETON */
public enum AuditStatus {
    FULL_AUDIT, NO_AUDIT_UPDATE;
}
