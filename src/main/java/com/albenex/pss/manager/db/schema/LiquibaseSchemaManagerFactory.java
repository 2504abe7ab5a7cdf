/*
 * Holds a fixed Liquibase configuration and turns each supplied connection into a new
 * LiquibaseSchemaManager. Every manager created by one factory therefore shares the same dialect,
 * changelog path and migration settings.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.LiquibaseMigrationSettings;
import com.albenex.pss.database.schema.LiquibaseSchemaManager;
import com.albenex.pss.database.schema.SchemaManager;
import com.albenex.pss.database.schema.SchemaMigrationException;

import java.sql.Connection;

/**
 * Factory for creating instances of {@link LiquibaseSchemaManager}.
 *
 * <p>This class encapsulates the necessary configuration to create a {@link SchemaManager}
 * for Liquibase. It holds the database dialect, the path to the changelog file,
 * and settings for controlling the migration process.
 *
 * <p>The factory can be used to create a new {@code LiquibaseSchemaManager} for a
 * specific database connection, ensuring consistent configuration across different
 * migration operations.
 */
public class LiquibaseSchemaManagerFactory implements SchemaManagerFactory {

    /**
     * This field and the two below are passed unchanged to LiquibaseSchemaManager.create on every
     * call.
     */
    private final String dialect;

    private final String changeLogPath;

    private final LiquibaseMigrationSettings settings;

    /**
     * Creates a new factory with the specified configuration.
     *
     * @param dialect       The name of the database dialect.
     * @param changeLogPath The path to the Liquibase changelog.
     * @param settings      The configuration settings for the migration.
     */
    public LiquibaseSchemaManagerFactory(final String dialect,
                                         final String changeLogPath,
                                         final LiquibaseMigrationSettings settings) {
        this.dialect = dialect;
        this.changeLogPath = changeLogPath;
        this.settings = settings;
    }

    /**
     * Creates a new {@link SchemaManager} for the given database connection.
     *
     * @param connection The database connection to use for the schema manager.
     * @return A new instance of {@link LiquibaseSchemaManager}.
     * @throws SchemaMigrationException If the schema manager cannot be created.
     */
    @Override
    public SchemaManager createSchemaManager(final Connection connection) throws SchemaMigrationException {
        // Builds a fresh manager on every call with nothing cached; a failure inside create
        // reaches the caller as SchemaMigrationException.
        return LiquibaseSchemaManager.create(connection, dialect, changeLogPath, settings);
    }

}
