/*
 * Maps a database kind to its JDBC driver class name and builds the driver Properties used by the
 * pools and the unpooled provider. The credential variant starts from the base properties, so the
 * kind-specific defaults are in place before user and password are added.
 */
package com.albenex.pss.manager.db.connection;

import com.albenex.pss.util.StringUtil;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Properties;

public final class DriverSelector
{
	private static final String DRIVER_PROPERTY_USER = "user";
	private static final String DRIVER_PROPERTY_PASSWORD = "password";
	/**
	 * Set only for PostgreSQL, and always to GMT.
	 */
	private static final String POSTGRESQL_DRIVER_PROPERTY_TIMEZONE = "time-zone";

	private static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
	private static final String SQLSERVER_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	private DriverSelector()
	{
	}

	@NotNull
	static String getDriverClassName(@NotNull final DatabaseKind databaseKind)
	{
		Objects.requireNonNull(databaseKind, "database kind must not be null");

		// Exhaustive enum switch with no default; a new DatabaseKind constant needs a case here
		// before this compiles.
		return switch (databaseKind)
		{
			case POSTGRESQL -> POSTGRESQL_DRIVER;
			case SQLSERVER -> SQLSERVER_DRIVER;
		};
	}

	@NotNull
	static Properties createDriverProperties(@NotNull final DatabaseKind databaseKind)
	{
		Objects.requireNonNull(databaseKind, "database kind must not be null");

		final Properties properties = new Properties();

		// SQL Server gets an empty Properties object.
		if (databaseKind == DatabaseKind.POSTGRESQL) properties.setProperty(POSTGRESQL_DRIVER_PROPERTY_TIMEZONE, "GMT");

		return properties;
	}

	@NotNull
	static Properties createDriverPropertiesWithCredentials(@NotNull final DatabaseKind databaseKind,
			final String username, final String password)
	{
		Objects.requireNonNull(databaseKind, "database kind must not be null");

		final var properties = createDriverProperties(databaseKind);

		// Blank or null values are skipped, so a username that the settings builder cleared
		// because the URL carries one is not added here; the password is handled the same way.
		if (StringUtil.isNotBlank(username)) properties.setProperty(DRIVER_PROPERTY_USER, username);
		if (StringUtil.isNotBlank(password)) properties.setProperty(DRIVER_PROPERTY_PASSWORD, password);

		return properties;
	}
}
