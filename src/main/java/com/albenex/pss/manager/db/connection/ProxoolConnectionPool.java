/*
 * Registers a Proxool pool by handing Proxool's PropertyConfigurator a Properties object whose
 * keys all start with the "jdbc-0." prefix. The alias, URL, driver class, limits, fixed test
 * settings and driver properties all go into that one object. Only the alias name is kept
 * afterwards, and close removes the pool registered under it.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.PropertyConfigurator;

final class ProxoolConnectionPool implements ProxoolAliasedDatabaseConnectionPool
{
	private final String name;

	private ProxoolConnectionPool(final String name)
	{
		this.name = name;
	}

	/**
	 * Both arguments must be non-null; unlike the other factories this method does not check them,
	 * so a null fails with a NullPointerException when it is first read.
	 */
	static ProxoolConnectionPool create(@NotNull final DatabaseConnectionSettings settings,
			@NotNull final ProxoolPoolSettings poolSettings) throws DatabaseConnectionException
	{

		final var properties = new Properties();

		properties.setProperty("jdbc-0.proxool.alias", poolSettings.name());
		properties.setProperty("jdbc-0.proxool.driver-url", settings.jdbcUrl());
		properties.setProperty("jdbc-0.proxool.driver-class", DriverSelector.getDriverClassName(settings.databaseKind()));

		// The same value caps both the connection count and the number of connections built at
		// once, so 10 sets both to 10.
		if (poolSettings.maxConnections() != null)
		{
			properties.setProperty("jdbc-0.proxool.maximum-connection-count",
					Integer.toString(poolSettings.maxConnections()));
			properties.setProperty("jdbc-0.proxool.simultaneous-build-throttle",
					Integer.toString(poolSettings.maxConnections()));
		}
		if (poolSettings.maxActiveTimeSeconds() != null)
		{
			// Converts seconds to milliseconds, so 30 becomes "30000"; in int arithmetic any value
			// above 2147483 seconds overflows.
			properties.setProperty("jdbc-0.proxool.maximum-active-time",
					Integer.toString(poolSettings.maxActiveTimeSeconds() * 1000));
		}

		// These four settings are the same for every Proxool pool whatever the settings say;
		// test-before-use runs the house-keeping query chosen for the kind.
		properties.setProperty("jdbc-0.proxool.minimum-connection-count", "1");
		properties.setProperty("jdbc-0.proxool.trace", "false");
		properties.setProperty("jdbc-0.proxool.test-before-use", "true");
		properties.setProperty("jdbc-0.proxool.house-keeping-test-sql", getHouseKeepingTestSQL(settings.databaseKind()));

		final var driverProperties = DriverSelector.createDriverPropertiesWithCredentials(settings.databaseKind(),
				settings.username(), settings.password());
		// Driver properties, including user and password when they are not blank, are added under
		// the same prefix; for example "user" becomes "jdbc-0.user".
		driverProperties.forEach((key, value) -> properties.put("jdbc-0." + key, value));

		try
		{
			PropertyConfigurator.configure(properties);
		}
		catch (final ProxoolException e)
		{
			throw new DatabaseConnectionException("failed to create proxool connection pool: " + poolSettings.name(), e);
		}

		return new ProxoolConnectionPool(poolSettings.name());

	}

	private static String getHouseKeepingTestSQL(final DatabaseKind databaseKind)
	{
		return switch (databaseKind)
		{
		case SQLSERVER -> "SELECT GETDATE()";
		case POSTGRESQL -> "SELECT CURRENT_TIME";
		};
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void close() throws DatabaseConnectionException
	{
		try
		{
			// Passes 1000 as the delay Proxool allows before removing the pool registered under
			// this alias.
			ProxoolFacade.removeConnectionPool(name, 1000);
		}
		catch (final ProxoolException e)
		{
			throw new DatabaseConnectionException("failed to cleanly shutdown proxool connection pool:" + getName(), e);
		}

	}

}
