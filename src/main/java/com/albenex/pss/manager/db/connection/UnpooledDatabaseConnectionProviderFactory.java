/*
 * Static factory that checks the settings for null and wraps them in an unpooled provider.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class UnpooledDatabaseConnectionProviderFactory
{
	private UnpooledDatabaseConnectionProviderFactory()
	{
	}

	@NotNull
	public static DatabaseConnectionProvider createProvider(
			@NotNull final DatabaseConnectionSettings settings)
	{
		// Rejects null before the provider constructor reads the settings, since that constructor
		// does no check of its own.
		Objects.requireNonNull(settings, "database connection settings cannot be null");

		return new UnpooledDatabaseConnectionProvider(settings);
	}
}
