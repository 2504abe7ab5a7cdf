package com.albenex.pss.manager.db;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseCreateConnectionConfig;
import com.albenex.pss.database.DatabaseCreateMigrationConfig;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.schema.LiquibaseMigrationConfig;

import java.util.Set;

/**
 * The connection settings of the core database as the application start builds them: database
 * type, server, credentials, the application mutex switch and the pool settings. toCreateConfig
 * turns them into the configuration that PssDatabase.setup takes.
 */
public record DatabaseCreateConfig(DatabaseType databaseType,
                                   String host,
                                   String port,
                                   String database,
                                   String username,
                                   String password,
                                   String jdbcConnectionString,
                                   boolean useAppMutex,
                                   DatabaseCreatePoolConfig poolConfig) {

    /**
     * The configuration of the core database stack: the pool is named after the database, and the
     * schema comes from the core changelog, with the audit partitioning context when that is on.
     */
    public com.albenex.pss.database.DatabaseCreateConfig toCreateConfig(boolean auditLogPartitioning) {
        return new com.albenex.pss.database.DatabaseCreateConfig(
                DatabaseContext.createDatabaseVendor(databaseType),
                new DatabaseCreateConnectionConfig(host, port, database, username, password, jdbcConnectionString),
                poolConfig.toPoolConfig(database),
                new DatabaseCreateMigrationConfig(PssDatabase.CORE_DATABASE_MIGRATION_SOURCE,
                        new LiquibaseMigrationConfig(auditLogPartitioning
                                ? Set.of(PssDatabase.CORE_DATABASE_AUDIT_PARTITIONING_CONTEXT) : Set.of())),
                useAppMutex);
    }
}
