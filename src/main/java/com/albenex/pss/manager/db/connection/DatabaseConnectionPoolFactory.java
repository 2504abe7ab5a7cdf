/*
 * Creates a connection pool from connection settings by choosing the implementation that matches
 * the runtime type of the supplied pool settings.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class DatabaseConnectionPoolFactory
{
	private DatabaseConnectionPoolFactory()
	{
	}

	@NotNull
	public static DatabaseConnectionPool createPool(@NotNull final DatabaseConnectionSettings settings)
			throws DatabaseConnectionException
	{
		Objects.requireNonNull(settings, "database connection settings cannot be null");
		// Pool settings are optional in the settings builder, so a settings object built without
		// withPool fails here with a NullPointerException.
		final var poolSettings = Objects.requireNonNull(settings.poolSettings(),
				"connection pool settings cannot be null");

		// No default branch is needed because DatabaseConnectionPoolSettings is sealed to exactly
		// these two types; a new permitted type stops this from compiling until a case is added.
		return switch (poolSettings)
		{
			case ProxoolPoolSettings proxoolSettings -> ProxoolConnectionPool.create(settings, proxoolSettings);
			case HikariPoolSettings hikariSettings -> HikariConnectionPool.create(settings, hikariSettings);
		};

	}
}
