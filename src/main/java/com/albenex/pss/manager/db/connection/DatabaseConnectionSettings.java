/*
 * Immutable holder of the database kind, the JDBC URL, optional credentials and optional pool
 * settings, assembled through a builder. The builder requires a kind and a URL and requires the
 * URL to begin with that kind's subprotocol. It also drops any username or password that the URL
 * already carries, so they are not supplied twice. The package-private accessors feed the pool
 * classes and the driver-property helper.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * Contains the settings necessary to set up a connection pool to a database
 * using a jdbc connection string and optional username and password.
 *
 */
@SuppressWarnings("InnerClassMayBeStatic")
public final class DatabaseConnectionSettings
{
	private final DatabaseKind databaseKind;
	private final String jdbcUrl;
	private final DatabaseCredentials credentials;
	private final DatabaseConnectionPoolSettings poolSettings;

	private DatabaseConnectionSettings(final Builder builder)
	{
		databaseKind = builder.databaseKind;
		jdbcUrl = builder.jdbcUrl;
		credentials = builder.credentials;
		poolSettings = builder.poolSettings;
	}

	DatabaseKind databaseKind()
	{
		return databaseKind;
	}

	String jdbcUrl()
	{
		return jdbcUrl;
	}

	String username()
	{
		// Returns null both when no credentials were given and when build cleared the username
		// because the URL already sets one.
		return credentials != null ? credentials.username() : null;
	}

	String password()
	{
		return credentials != null ? credentials.password() : null;
	}

	DatabaseConnectionPoolSettings poolSettings()
	{
		return poolSettings;
	}

	/**
	 * Stays true even when build has nulled one or both parts of the credentials, so callers that
	 * rely on it can receive a null username or password.
	 */
	boolean hasCredentials()
	{
		return credentials != null;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Either part may be null after build, although withCredentials itself rejects nulls.
	 */
	record DatabaseCredentials(String username, String password)
	{
	}

	public static final class Builder
	{
		private DatabaseKind databaseKind;
		private String jdbcUrl;
		private DatabaseCredentials credentials;
		private DatabaseConnectionPoolSettings poolSettings;

		private Builder()
		{
		}

		public Builder databaseKind(final @NotNull DatabaseKind databaseKind)
		{
			Objects.requireNonNull(databaseKind, "database kind must not be null");

			this.databaseKind = databaseKind;

			return this;
		}

		public Builder jdbcUrl(final @NotNull String jdbcUrl)
		{
			Objects.requireNonNull(jdbcUrl, "jdbc url must not be null");

			this.jdbcUrl = jdbcUrl;

			return this;
		}

		public Builder withCredentials(final @NotNull String username, final @NotNull String password)
		{
			Objects.requireNonNull(username, "username must not be null");
			Objects.requireNonNull(password, "password must not be null");

			credentials = new DatabaseCredentials(username, password);

			return this;
		}

		public Builder withPool(final @NotNull DatabaseConnectionPoolSettings poolSettings)
		{
			Objects.requireNonNull(poolSettings, "pool settings must not be null");

			this.poolSettings = poolSettings;

			return this;
		}

		public DatabaseConnectionSettings build()
		{
			Objects.requireNonNull(databaseKind, "database kind must be set");
			Objects.requireNonNull(jdbcUrl, "jdbc url must be set");

			if (!jdbcUrl.startsWith("jdbc:" + databaseKind.subprotocol()))
			{
				throw new IllegalArgumentException("jdbc url must match the database kind");
			}
			// When the URL has a user parameter, the separately given username is discarded and
			// the password is kept, so the credentials object stays non-null.
			if (isConnectionStringSpecifyingUser() && credentials != null)
			{
				final var oldCredentials = credentials;

				credentials = new DatabaseCredentials(null, oldCredentials.password());
			}
			// Runs after the username step, so a URL containing both user= and password= leaves
			// the credentials holding two nulls.
			if (isConnectionStringSpecifyingPassword() && credentials != null)
			{
				final var oldCredentials = credentials;

				credentials = new DatabaseCredentials(oldCredentials.username(), null);
			}

			return new DatabaseConnectionSettings(this);
		}

		private boolean isConnectionStringSpecifyingUser()
		{
			// Lower-casing makes the test case-insensitive, so "User=sa" counts; it is a plain
			// substring search anywhere in the URL.
			final var jdbcUrlLower = jdbcUrl.toLowerCase();

			return jdbcUrlLower.contains("user=") || jdbcUrlLower.contains("username=");
		}

		private boolean isConnectionStringSpecifyingPassword()
		{
			// Case-insensitive substring search, the same as the user test.
			return jdbcUrl.toLowerCase().contains("password=");
		}
	}
}
