/*
 * Builds a HikariCP pool from the general connection settings plus Hikari-specific settings and
 * exposes it as a DataSource. Each optional tuning value is applied only when it is set, so unset
 * values keep HikariCP's defaults. The pool registers its metrics with Micrometer's global
 * registry, and failures during creation or close are wrapped in DatabaseConnectionException.
 */
package com.albenex.pss.database.connection;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.Metrics;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import javax.sql.DataSource;

public final class HikariConnectionPool implements DataSourceDatabaseConnectionPool {

    private final HikariDataSource dataSource;

    private HikariConnectionPool(HikariDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static HikariConnectionPool create(@NotNull DatabaseConnectionSettings settings,
                                              @NotNull HikariPoolSettings poolSettings)
        throws DatabaseConnectionException {
        Objects.requireNonNull(settings, "database connection settings cannot be null");
        Objects.requireNonNull(poolSettings, "connection pool settings cannot be null");

        try {
            final var config = new HikariConfig();
            config.setPoolName(poolSettings.name());

            // Credentials go through the config rather than the driver properties; either part may
            // be null if build() stripped it because the URL carries it.
            if (settings.hasCredentials()) {
                config.setUsername(settings.username());
                config.setPassword(settings.password());
            }

            config.setJdbcUrl(settings.jdbcUrl());
            config.setDriverClassName(settings.driverClassName());
            // These properties carry no user or password; those were set above.
            config.setDataSourceProperties(settings.driverProperties());

            // Unboxed only after the null check, avoiding a NullPointerException from the
            // primitive setters.
            if (poolSettings.maximumPoolSize() != null) {
                config.setMaximumPoolSize(poolSettings.maximumPoolSize());
            }

            if (poolSettings.minimumIdle() != null) {
                config.setMinimumIdle(poolSettings.minimumIdle());
            }

            if (poolSettings.maxLifetime() != null) {
                config.setMaxLifetime(poolSettings.maxLifetime());
            }

            if (poolSettings.connectionTimeout() != null) {
                config.setConnectionTimeout(poolSettings.connectionTimeout());
            }

            if (poolSettings.idleTimeout() != null) {
                config.setIdleTimeout(poolSettings.idleTimeout());
            }

            // Pool metrics are tagged with the pool name set above.
            config.setMetricRegistry(Metrics.globalRegistry);

            // Constructing HikariDataSource from a config starts the pool at once, so start-up
            // failures are also caught and wrapped below.
            return new HikariConnectionPool(new HikariDataSource(config));
        } catch (Exception e) {
            throw new DatabaseConnectionException("Failed to create Hikari connection pool " + poolSettings.name(), e);
        }
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public String getName() {
        // Same value as poolSettings.name(), which the builder requires to be non-null.
        return dataSource.getPoolName();
    }

    @Override
    public void close() throws DatabaseConnectionException {
        try {
            dataSource.close();
        } catch (RuntimeException e) {
            throw new DatabaseConnectionException("Failed to close Hikari connection pool " + dataSource.getPoolName(),
                e);
        }
    }
}
