/*
 * Holds optional HikariCP tuning values plus a required pool name, built through a fluent Builder
 * and read by HikariConnectionPool. Every numeric field is boxed, and null means not configured,
 * so the pool skips it and HikariCP's own default stays. Nothing here checks ranges; values are
 * handed unchanged to HikariConfig when the pool is created.
 */
package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class HikariPoolSettings implements DatabaseConnectionPoolSettings {
    /**
     * Required; becomes the HikariCP pool name and so the pool's getName().
     */
    private final String name;
    private final Integer maximumPoolSize;
    private final Integer minimumIdle;
    /**
     * maxLifetime, connectionTimeout and idleTimeout are in milliseconds, the unit HikariConfig's
     * setters take.
     */
    private final Long maxLifetime;
    private final Long connectionTimeout;
    private final Long idleTimeout;

    /**
     * The builder's fields hold only immutable values, so later builder changes do not affect an
     * instance already built.
     */
    private HikariPoolSettings(Builder builder) {
        this.name = builder.name;
        this.maximumPoolSize = builder.maximumPoolSize;
        this.minimumIdle = builder.minimumIdle;
        this.maxLifetime = builder.maxLifetime;
        this.connectionTimeout = builder.connectionTimeout;
        this.idleTimeout = builder.idleTimeout;
    }

    /**
     * Getters return null for anything the builder never set, except name.
     */
    public String name() {
        return name;
    }

    public Integer maximumPoolSize() {
        return maximumPoolSize;
    }

    public Integer minimumIdle() {
        return minimumIdle;
    }

    public Long maxLifetime() {
        return maxLifetime;
    }

    public Long connectionTimeout() {
        return connectionTimeout;
    }

    public Long idleTimeout() {
        return idleTimeout;
    }

    /**
     * Starts with every value null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * One builder may produce several instances; each build() snapshots the current values.
     */
    public static final class Builder {
        private String name;
        private Integer maximumPoolSize;
        private Integer minimumIdle;
        private Long maxLifetime;
        private Long connectionTimeout;
        private Long idleTimeout;

        private Builder() {
        }

        /**
         * Name of the connection pool to be used. This is needed to allow the connection pool to be tagged for metrics
         * gathering.
         * @param name pool name
         * @return this builder instance
         */
        public Builder name(@NotNull String name) {
            Objects.requireNonNull(name, "pool name must not be null");
            this.name = name;
            return this;
        }

        /**
         * This property controls the maximum size that the pool is allowed to reach, including both idle and in-use
         * connections. Basically this value will determine the maximum number of actual connections to the database
         * backend.
         *
         * @param maximumPoolSize Maximum number of connections in the pool
         * @return this builder instance
         */
        public Builder maximumPoolSize(Integer maximumPoolSize) {
            // Like the other numeric setters, null is accepted and clears an earlier value, so
            // HikariCP's default applies.
            this.maximumPoolSize = maximumPoolSize;
            return this;
        }

        /**
         * This property controls the minimum number of idle connections that HikariCP tries to maintain in the pool;
         * basically the pool will try and prevent this number of connection being closed.
         *
         * @param minimumIdle Min number of connections in the pool to keep open
         * @return this builder instance
         */
        public Builder minimumIdle(Integer minimumIdle) {
            this.minimumIdle = minimumIdle;
            return this;
        }

        /**
         * This property controls the maximum lifetime of a connection in the pool. When a connection reaches this
         * timeout it will be slated for removal from the pool and will be closed.
         *
         * @param maxLifetime Max lifetime of a connection before it is closed
         * @return this builder instance
         */
        public Builder maxLifetime(Long maxLifetime) {
            // Milliseconds, e.g. 1800000 for 30 minutes.
            this.maxLifetime = maxLifetime;
            return this;
        }

        /**
         * This property controls the maximum number of milliseconds that a client will wait for a connection from
         * the pool.
         *
         * @param connectionTimeout Connection timeout
         * @return this builder instance
         */
        public Builder connectionTimeout(Long connectionTimeout) {
            // Milliseconds; e.g. 30000 makes a borrower wait up to 30 seconds for a connection.
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        /**
         * This property controls the maximum amount of time that a connection is allowed to sit idle in the pool.
         *
         * @param idleTimeout Max idle timeout
         * @return this builder instance
         */
        public Builder idleTimeout(Long idleTimeout) {
            // Milliseconds, like maxLifetime.
            this.idleTimeout = idleTimeout;
            return this;
        }

        /**
         * Build the settings; the pool name must be set
         *
         * @return built Hikari pool settings
         */
        public HikariPoolSettings build() {
            // Name is the only required value; a missing name fails here rather than later at pool
            // creation.
            Objects.requireNonNull(name, "pool name must be set");

            return new HikariPoolSettings(this);
        }

    }
}
