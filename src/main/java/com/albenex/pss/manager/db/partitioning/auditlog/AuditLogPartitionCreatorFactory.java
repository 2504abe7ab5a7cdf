/*
 * Picks the database-specific partition operations for a database type and wraps them in a new
 * AuditLogPartitionCreator, so each call returns a fresh creator with its own table-name state.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.database.hibernate.DatabaseType;

/**
 * Factory for creating AuditLogPartitionCreator instances with the appropriate AuditLogPartitionDbOperations
 * based on the database type.
 */
public class AuditLogPartitionCreatorFactory {
    /**
     * Creates an AuditLogPartitionCreator instance for the specified database type.
     *
     * @param databaseType The type of the database
     * @return An AuditLogPartitionCreator configured for the specified database type
     * @throws IllegalStateException if the database type is null
     */
    public AuditLogPartitionCreator create(DatabaseType databaseType) {
        // Only POSTGRES and SQLSERVER are mapped; the explicit null case throws before any creator
        // is built.
        AuditLogPartitionDbOperations auditLogPartitionDbOperations = switch (databaseType) {
            case DatabaseType.POSTGRES -> new PostgreSQLAuditLogPartitionDbOperations();
            case DatabaseType.SQLSERVER -> new SQLServerAuditLogPartitionDbOperations();
            case null -> throw new IllegalStateException("Unsupported database type: " + null);
        };

        return new AuditLogPartitionCreator(auditLogPartitionDbOperations);
    }
}
