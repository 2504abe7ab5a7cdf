package com.albenex.pss.manager.model;

/**
 * Whether a change is audited in full or applied without an audit entry.
 */
public enum AuditStatus {
    FULL_AUDIT,
    NO_AUDIT_UPDATE
}
