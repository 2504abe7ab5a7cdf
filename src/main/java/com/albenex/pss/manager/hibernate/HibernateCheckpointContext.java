/*
 * Builds a SchemaCheckpoint that holds the generated DDL for PostgreSQL and for SQL Server, plus
 * one fingerprint computed over both lists joined together, Postgres lines first.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.db.schema.HibernateConfigurationWithDdlFactory;
import com.albenex.pss.manager.schema.GenerateSchemaFingerprint;

import java.util.List;
import java.util.stream.Stream;

public class HibernateCheckpointContext {
    private final HibernateConfigurationWithDdlFactory factory;

    public HibernateCheckpointContext(HibernateConfigurationWithDdlFactory hibernateConfigurationFactory) {
        this.factory = hibernateConfigurationFactory;
    }

    public SchemaCheckpoint getSchemaCheckpoint() throws Exception {
        // Each dialect gets a fresh configuration from the factory, so the per-instance DDL cache
        // is never reused across calls.
        List<String> postgres = factory.create().getDdlForDatabaseType(DatabaseType.POSTGRES);
        List<String> sqlserver = factory.create().getDdlForDatabaseType(DatabaseType.SQLSERVER);
        List<String> combined = Stream.concat(postgres.stream(), sqlserver.stream()).toList();
        return new SchemaCheckpoint(GenerateSchemaFingerprint.getSchemaFingerprint(combined), postgres, sqlserver);
    }
}
