/*
 * Reads the URL and the driver properties, including any non-blank credentials, once in the
 * constructor, then opens a fresh connection through DriverManager on every getConnection call.
 */
package com.albenex.pss.manager.db.connection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Used to get a jdbc connection without using a connection pool.
 *
 * @see DriverManager#getConnection
 */
public final class UnpooledDatabaseConnectionProvider implements DatabaseConnectionProvider
{
	private final String jdbcUrl;
	private final Properties driverProperties;

	public UnpooledDatabaseConnectionProvider(final DatabaseConnectionSettings settings)
	{
		this.jdbcUrl = settings.jdbcUrl();
		// Settings are read only here, and the provider keeps no reference to them afterwards.
		this.driverProperties = DriverSelector.createDriverPropertiesWithCredentials(settings.databaseKind(),
				settings.username(), settings.password());

	}

	@Override
	public Connection getConnection() throws SQLException
	{
		// Nothing is pooled, so the caller must close each connection returned here.
		return DriverManager.getConnection(this.jdbcUrl, driverProperties);
	}
}
