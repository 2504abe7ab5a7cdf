/*
 * Builds and owns the database plumbing for one configuration: a schema migration planner, a
 * single set of connection settings shared by an unpooled connection provider and a pooled
 * connection source. Migrations run on short-lived connections from the unpooled provider. Callers
 * get a plan from getSchemaMigrationPlan and pass it to executeMigrations, which opens a fresh
 * connection. Application code is expected to use the pool from getConnectionPool. close() shuts
 * down only the pool; the provider is never closed here.
 */
package com.albenex.pss.database;

import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.connection.DatabaseConnectionPool;
import com.albenex.pss.database.connection.DatabaseConnectionPoolFactory;
import com.albenex.pss.database.connection.DatabaseConnectionPoolSettings;
import com.albenex.pss.database.connection.DatabaseConnectionProvider;
import com.albenex.pss.database.connection.DatabaseConnectionSettings;
import com.albenex.pss.database.connection.DefaultDriverPropertiesResolver;
import com.albenex.pss.database.connection.DefaultDriverResolver;
import com.albenex.pss.database.connection.DefaultHouseKeepingQueryResolver;
import com.albenex.pss.database.connection.DefaultSubprotocolResolver;
import com.albenex.pss.database.connection.HikariPoolSettings;
import com.albenex.pss.database.connection.ProxoolPoolSettings;
import com.albenex.pss.database.connection.UnpooledDatabaseConnectionProviderFactory;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.schema.DatabaseMigrationSettings;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlanner;
import com.albenex.pss.database.schema.MigrationPlannerFactory;
import com.albenex.pss.database.schema.SchemaMigrationException;
import com.albenex.pss.util.Log;

import jakarta.validation.constraints.NotNull;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Encapsulation of database and persistence configuration.
 */
public class DatabaseContext implements Closeable {

    private final static Log LOG = Log.makeLog();

    /**
     * Closed by close(); the provider below has no matching cleanup in this class.
     */
    private final DatabaseConnectionPool connectionPool;
    private final DatabaseConnectionProvider connectionProvider;
    private final MigrationPlanner migrationPlanner;

    private DatabaseContext(@NotNull DatabaseConnectionPool connectionPool,
                           @NotNull DatabaseConnectionProvider connectionProvider,
                           @NotNull MigrationPlanner migrationPlanner) {
        this.connectionPool = connectionPool;
        this.connectionProvider = connectionProvider;
        this.migrationPlanner = migrationPlanner;
    }

    /**
     * One settings object feeds both the provider and the pool, so migration and application
     * connections use the same URL, credentials and vendor. The planner is built first and needs
     * no connection at creation time.
     */
    public static DatabaseContext create(@NotNull DatabaseCreateConfig dbCreateConfig,
                                         @NotNull MigrationPlannerFactory migrationPlannerFactory) throws DatabaseConnectionException {
        MigrationPlanner migrationPlanner = createMigrationPlanner(dbCreateConfig.migrationConfig(), dbCreateConfig.vendor(), migrationPlannerFactory);

        var connectionSettings = createConnectionSettings(
                dbCreateConfig.vendor(),
                dbCreateConfig.connectionConfig(),
                dbCreateConfig.poolConfig());

        DatabaseConnectionProvider connectionProvider = UnpooledDatabaseConnectionProviderFactory.createProvider(connectionSettings);
        DatabaseConnectionPool connectionPool = DatabaseConnectionPoolFactory.createPool(connectionSettings);

        return new DatabaseContext(connectionPool, connectionProvider, migrationPlanner);
    }

    private static DatabaseConnectionSettings createConnectionSettings(DatabaseVendor vendor,
                                                                       DatabaseCreateConnectionConfig connectionConfig,
                                                                       DatabaseCreatePoolConfig poolConfig) {
        var builder = DatabaseConnectionSettings.builder(
                new DefaultDriverResolver(),
                new DefaultDriverPropertiesResolver(),
                new DefaultSubprotocolResolver())
                .forVendor(vendor)
                .jdbcUrl(connectionConfig.getJdbcUrl())
                .withPool(
                        createPoolSettings(poolConfig, vendor)
                );

        // Credentials are applied only as a pair: a username without a password, or the reverse,
        // is dropped, and the settings are built without credentials.
        if (connectionConfig.username() != null && connectionConfig.password() != null) {
            builder.withCredentials(connectionConfig.username(), connectionConfig.password());
        }

        return builder.build();
    }

    private static DatabaseConnectionPoolSettings createPoolSettings(DatabaseCreatePoolConfig config, DatabaseVendor vendor) {
        // There is no default branch, so adding a PoolProviderType constant stops compilation here
        // until it is handled. A null poolProviderType throws NullPointerException. Only the
        // fields for the chosen provider are read, and the vendor is passed only to Proxool.
        return switch (config.poolProviderType()) {
            case PROXOOL -> ProxoolPoolSettings.builder(new DefaultHouseKeepingQueryResolver())
                    .name(config.name())
                    .forVendor(vendor)
                    .maxConnections(config.proxoolMaxConnections())
                    .maxActiveTimeSeconds(config.proxoolMaxActiveTimeSeconds())
                    .build();

            case HIKARI -> HikariPoolSettings.builder()
                    .name(config.name())
                    .maximumPoolSize(config.hikariMaximumPoolSize())
                    .minimumIdle(config.hikariMinimumIdle())
                    .maxLifetime(config.hikariMaxLifetime())
                    .connectionTimeout(config.hikariConnectionTimeout())
                    .idleTimeout(config.hikariIdleTimeout())
                    .build();
        };
    }

    private static MigrationPlanner createMigrationPlanner(DatabaseCreateMigrationConfig migrationConfig,
                                                           DatabaseVendor vendor,
                                                           MigrationPlannerFactory migrationPlannerFactory) {
        // A missing migration config yields a planner that returns NoAction for any connection, so
        // executeMigrations then does nothing.
        if (migrationConfig == null) {
            return connection -> new MigrationPlan.NoAction();
        }

        var migrationSettings = DatabaseMigrationSettings.builder()
                .forVendor(vendor)
                .migrationSource(migrationConfig.migrationSource())
                .withLiquibase(migrationConfig.liquibaseConfig())
                .build();

        return migrationPlannerFactory.createMigrationPlanner(migrationSettings);
    }

    /**
     * This method and createDatabaseType are exact inverses: SQLSERVER maps to SQLSERVER and
     * POSTGRES to POSTGRESQL.
     */
    public static DatabaseVendor createDatabaseVendor(DatabaseType databaseType) {
        return switch (databaseType) {
            case SQLSERVER -> DatabaseVendor.SQLSERVER;
            case POSTGRES -> DatabaseVendor.POSTGRESQL;
        };
    }

    public static DatabaseType createDatabaseType(DatabaseVendor databaseVendor) {
        return switch (databaseVendor) {
            case SQLSERVER -> DatabaseType.SQLSERVER;
            case POSTGRESQL -> DatabaseType.POSTGRES;
        };
    }

    public DatabaseConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public DatabaseConnectionProvider getConnectionProvider() {
        return connectionProvider;
    }

    /**
     * The connection is closed as soon as planning ends, so the plan must not rely on it.
     * executeMigrations opens its own connection.
     */
    public MigrationPlan getSchemaMigrationPlan() throws SQLException, SchemaMigrationException {
        try (Connection connection = connectionProvider.getConnection()) {
            return migrationPlanner.getSchemaMigrationPlan(connection);
        }
    }
    
    /**
     * A null plan fails immediately with NullPointerException. The pattern switch has no default,
     * so the compiler requires these three cases to cover every MigrationPlan.
     */
    public void executeMigrations(MigrationPlan migrationPlan, SchemaMigrationHooks hooks) throws SchemaMigrationException, SQLException {
        Objects.requireNonNull(migrationPlan);
        switch (migrationPlan) {
            case MigrationPlan.NoAction ignored -> {
                // We have nothing to do
            }

            // Create plans never call the hooks. Hooks is dereferenced only for Upgrade plans, so
            // it may be null when the plan is NoAction or Create.
            case MigrationPlan.Create create -> {
                try (Connection connection = connectionProvider.getConnection()) {
                    create.execute(connection);
                }
            }

            case MigrationPlan.Upgrade update -> {
                try (Connection connection = connectionProvider.getConnection()) {
                    // The hook gets the same connection that the upgrade will use. If it throws
                    // SchemaMigrationException, the update is skipped and the connection is still
                    // closed by try-with-resources.
                    hooks.beforeSchemaUpdate(connection);
                    update.execute(connection);
                }
            }
        }
    }

    @Override
    public void close() {
        // Failures are logged with the pool name and swallowed, so close() never throws.
        try {
            connectionPool.close();
        } catch (Exception e) {
            LOG.error(e, "Error closing database connection pool: %s", connectionPool.getName());
        }
    }

    /**
     * A single-method callback, so a lambda can be passed to executeMigrations. It runs only
     * before an Upgrade plan executes.
     */
    @FunctionalInterface
    public interface SchemaMigrationHooks {
        void beforeSchemaUpdate(Connection connection) throws SchemaMigrationException;
    }

}
