/*
 * Unchecked, so it passes through createPartitions without declarations and is caught by the
 * scheduler's general handler.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

/**
 * Thrown when an error occurs during audit log partition creation process.
 */
public class AuditLogPartitioningException extends RuntimeException {
    private static final long serialVersionUID = 334326278080381815L;

    public AuditLogPartitioningException(String message) {
        super(message);
    }
    
    public AuditLogPartitioningException(String message, Throwable cause) {
        super(message, cause);
    }
}
