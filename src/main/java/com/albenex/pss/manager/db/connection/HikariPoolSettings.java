/*
 * Immutable Hikari pool configuration built through a builder that requires only a name. Each
 * limit is a nullable boxed value, and HikariConnectionPool applies a limit only when it is
 * non-null. The builder checks neither the range of a limit nor how the limits relate to one
 * another.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * Contains the settings of a Hikari connection pool; unset values are left
 * at Hikari's defaults.
 */
@SuppressWarnings("InnerClassMayBeStatic")
public final class HikariPoolSettings implements DatabaseConnectionPoolSettings
{
	private final String name;
	private final Integer maximumPoolSize;
	private final Integer minimumIdle;
	/**
	 * These durations are passed straight to Hikari's setters, which take milliseconds.
	 */
	private final Long maxLifetime;
	private final Long connectionTimeout;
	private final Long idleTimeout;

	private HikariPoolSettings(final Builder builder)
	{
		name = builder.name;
		maximumPoolSize = builder.maximumPoolSize;
		minimumIdle = builder.minimumIdle;
		maxLifetime = builder.maxLifetime;
		connectionTimeout = builder.connectionTimeout;
		idleTimeout = builder.idleTimeout;
	}

	/**
	 * Public, unlike the other accessors, so code outside the package can read the pool name.
	 */
	public String name()
	{
		return name;
	}

	Integer maximumPoolSize()
	{
		return maximumPoolSize;
	}

	Integer minimumIdle()
	{
		return minimumIdle;
	}

	Long maxLifetime()
	{
		return maxLifetime;
	}

	Long connectionTimeout()
	{
		return connectionTimeout;
	}

	Long idleTimeout()
	{
		return idleTimeout;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private String name;
		private Integer maximumPoolSize;
		private Integer minimumIdle;
		private Long maxLifetime;
		private Long connectionTimeout;
		private Long idleTimeout;

		private Builder()
		{
		}

		public Builder name(@NotNull final String name)
		{
			Objects.requireNonNull(name, "pool name must not be null");

			this.name = name;

			return this;
		}

		/**
		 * Null is accepted and means the Hikari default is kept; the other limit setters behave
		 * the same way.
		 */
		public Builder maximumPoolSize(final Integer maximumPoolSize)
		{
			this.maximumPoolSize = maximumPoolSize;

			return this;

		}

		public Builder minimumIdle(final Integer minimumIdle)
		{
			this.minimumIdle = minimumIdle;

			return this;
		}

		public Builder maxLifetime(final Long maxLifetime)
		{
			this.maxLifetime = maxLifetime;

			return this;
		}

		public Builder connectionTimeout(final Long connectionTimeout)
		{
			this.connectionTimeout = connectionTimeout;

			return this;
		}

		public Builder idleTimeout(final Long idleTimeout)
		{
			this.idleTimeout = idleTimeout;

			return this;
		}

		public HikariPoolSettings build()
		{
			// The name is the only required value; HikariConnectionPool uses it as the pool name
			// and in its error messages.
			Objects.requireNonNull(name, "pool name must be set");

			return new HikariPoolSettings(this);
		}

	}
}
