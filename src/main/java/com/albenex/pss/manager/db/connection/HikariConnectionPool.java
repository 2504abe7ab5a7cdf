/*
 * Pool backed by a HikariDataSource, built from connection settings and Hikari pool settings.
 * create copies the URL, driver class, driver properties and any credentials into a HikariConfig
 * and applies only the pool limits that were set. It then starts the data source and wraps any
 * failure in the package's checked exception. This object owns the data source, reports it to
 * Micrometer's global registry, and releases it in close.
 */
package com.albenex.pss.manager.db.connection;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import io.micrometer.core.instrument.Metrics;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import javax.sql.DataSource;

final class HikariConnectionPool implements DataSourceDatabaseConnectionPool
{
	private final HikariDataSource dataSource;

	private HikariConnectionPool(final HikariDataSource dataSource)
	{
		this.dataSource = dataSource;
	}

	static HikariConnectionPool create(@NotNull final DatabaseConnectionSettings settings,
			@NotNull final HikariPoolSettings poolSettings) throws DatabaseConnectionException
	{
		Objects.requireNonNull(settings, "database connection settings cannot be null");
		Objects.requireNonNull(poolSettings, "connection pool settings cannot be null");

		// Catching Exception covers both invalid values rejected by the HikariConfig setters and
		// failures while the HikariDataSource starts, and reports both under the pool name.
		try
		{
			final HikariConfig config = new HikariConfig();

			config.setPoolName(poolSettings.name());

			// hasCredentials is true even when build cleared a part, so null may be passed for a
			// username or password that the URL supplies.
			if (settings.hasCredentials())
			{
				config.setUsername(settings.username());
				config.setPassword(settings.password());
			}
			config.setJdbcUrl(settings.jdbcUrl());
			config.setDriverClassName(DriverSelector.getDriverClassName(settings.databaseKind()));
			// Only the base driver properties are used here; the credentials go through the config
			// setters above instead.
			config.setDataSourceProperties(DriverSelector.createDriverProperties(settings.databaseKind()));
			// Each limit is applied only when it is set, otherwise Hikari keeps its default; the
			// null check runs before the value is unboxed.
			if (poolSettings.maximumPoolSize() != null) config.setMaximumPoolSize(poolSettings.maximumPoolSize());
			if (poolSettings.minimumIdle() != null) config.setMinimumIdle(poolSettings.minimumIdle());
			if (poolSettings.maxLifetime() != null) config.setMaxLifetime(poolSettings.maxLifetime());
			if (poolSettings.connectionTimeout() != null) config.setConnectionTimeout(poolSettings.connectionTimeout());
			if (poolSettings.idleTimeout() != null) config.setIdleTimeout(poolSettings.idleTimeout());

			// The pool's metrics are registered with Micrometer's process-wide global registry.
			config.setMetricRegistry(Metrics.globalRegistry);

			return new HikariConnectionPool(new HikariDataSource(config));
		}
		catch (final Exception e)
		{
			throw new DatabaseConnectionException(
					"Failed to create Hikari connection pool " + poolSettings.name(), e);
		}

	}

	@Override
	public DataSource getDataSource()
	{
		return dataSource;
	}

	@Override
	public String getName()
	{
		// Reads the name back from the data source, which holds the name that create set.
		return dataSource.getPoolName();
	}

	@Override
	public void close() throws DatabaseConnectionException
	{
		try
		{
			dataSource.close();
		}
		catch (final RuntimeException e)
		{
			throw new DatabaseConnectionException("Failed to close Hikari connection pool " + dataSource.getPoolName(), e);
		}

	}
}
