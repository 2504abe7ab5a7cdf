/*
 * Immutable Proxool pool configuration built through a builder that requires only the alias name.
 * Both limits are nullable, and ProxoolConnectionPool writes a limit into its properties only when
 * it is set. All accessors are package-private.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

@SuppressWarnings("InnerClassMayBeStatic")
public final class ProxoolPoolSettings implements DatabaseConnectionPoolSettings
{
	private final String name;
	private final Integer maxConnections;
	/**
	 * Given in seconds; ProxoolConnectionPool multiplies it by 1000 before handing it to Proxool.
	 */
	private final Integer maxActiveTimeSeconds;

	private ProxoolPoolSettings(final Builder builder)
	{
		this.name = builder.name;
		this.maxConnections = builder.maxConnections;
		this.maxActiveTimeSeconds = builder.maxActiveTimeSeconds;
	}

	String name()
	{
		return name;
	}

	Integer maxConnections()
	{
		return maxConnections;
	}

	Integer maxActiveTimeSeconds()
	{
		return maxActiveTimeSeconds;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private String name;
		private Integer maxConnections;
		private Integer maxActiveTimeSeconds;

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
		 * Null is accepted and leaves the matching Proxool property unset; maxActiveTimeSeconds
		 * behaves the same way.
		 */
		public Builder maxConnections(final Integer maxConnections)
		{
			this.maxConnections = maxConnections;

			return this;
		}

		public Builder maxActiveTimeSeconds(final Integer maxActiveTimeSeconds)
		{
			this.maxActiveTimeSeconds = maxActiveTimeSeconds;

			return this;
		}

		public ProxoolPoolSettings build()
		{
			Objects.requireNonNull(name, "pool name must be set");

			return new ProxoolPoolSettings(this);
		}
	}

}
