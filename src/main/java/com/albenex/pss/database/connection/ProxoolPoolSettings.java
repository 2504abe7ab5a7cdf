/*
 * Proxool-specific pool settings: a required alias name, optional connection limits and a
 * house-keeping query chosen from the vendor at build time. The builder takes a
 * HouseKeepingQueryResolver up front and build() asks it for the query, so callers cannot set the
 * query directly. ProxoolConnectionPool reads these values to fill its Proxool properties.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class ProxoolPoolSettings implements DatabaseConnectionPoolSettings {

    private final String name;
    private final String houseKeepingQuery;
    /**
     * Null means the limit is not passed to Proxool, so Proxool's own setting applies.
     */
    private final Integer maxConnections;
    /**
     * In seconds; ProxoolConnectionPool multiplies it by 1000 for Proxool.
     */
    private final Integer maxActiveTimeSeconds;

    /**
     * Copies the builder's values; all are immutable, so the instance does not change along with
     * the builder.
     */
    private ProxoolPoolSettings(Builder builder) {
        this.name = builder.name;
        this.houseKeepingQuery = builder.houseKeepingQuery;
        this.maxConnections = builder.maxConnections;
        this.maxActiveTimeSeconds = builder.maxActiveTimeSeconds;
    }

    public String name() {
        return name;
    }

    public String houseKeepingQuery() {
        return houseKeepingQuery;
    }

    public Integer maxConnections() {
        return maxConnections;
    }

    public Integer maxActiveTimeSeconds() {
        return maxActiveTimeSeconds;
    }

    /**
     * The resolver is required; the builder constructor throws on null.
     */
    public static Builder builder(@NotNull HouseKeepingQueryResolver houseKeepingQueryResolver) {
        return new Builder(houseKeepingQueryResolver);
    }

    public static final class Builder {
        private final HouseKeepingQueryResolver houseKeepingQueryResolver;

        /**
         * Needed only to resolve the house-keeping query in build().
         */
        private DatabaseVendor vendor;
        private String name;
        private Integer maxConnections;
        private Integer maxActiveTimeSeconds;
        /**
         * Written by build(), never by a setter.
         */
        private String houseKeepingQuery;

        private Builder(HouseKeepingQueryResolver houseKeepingQueryResolver) {
            this.houseKeepingQueryResolver = Objects.requireNonNull(houseKeepingQueryResolver,
                    "house keeping query resolver must not be null");
        }

        /**
         * The vendor to be used for this database connection. This is needed as some aspects of the connection
         * configuration are vendor-specific.
         *
         * @param vendor Vendor to be used
         * @return this builder instance
         */
        public Builder forVendor(@NotNull DatabaseVendor vendor) {
            this.vendor = Objects.requireNonNull(vendor, "vendor must not be null");
            return this;
        }

        /**
         * Name of the connection pool to be used. This is used as the Proxool alias that identifies the pool.
         *
         * @param name pool name
         * @return this builder instance
         */
        public Builder name(@NotNull String name) {
            Objects.requireNonNull(name, "pool name must not be null");
            this.name = name;
            return this;
        }

        /**
         * Maximum number of connections in the connection pool
         *
         * @param maxConnections maximum connection pool size
         * @return this builder instance
         */
        public Builder maxConnections(Integer maxConnections) {
            // Null is accepted and clears an earlier value.
            this.maxConnections = maxConnections;
            return this;
        }

        /**
         * Maximum time in seconds that a connection may stay active; passed to Proxool in milliseconds.
         *
         * @param maxActiveTimeSeconds maximum active time in seconds
         * @return this builder instance
         */
        public Builder maxActiveTimeSeconds(Integer maxActiveTimeSeconds) {
            this.maxActiveTimeSeconds = maxActiveTimeSeconds;
            return this;
        }

        /**
         * Builds an instance of {@link ProxoolPoolSettings}; all mandatory parameters must be set before calling
         * this method.
         *
         * @return Built instance
         */
        public ProxoolPoolSettings build() {
            Objects.requireNonNull(vendor, "vendor must be set");
            Objects.requireNonNull(name, "pool name must be set");
            // Example: with DefaultHouseKeepingQueryResolver, SQLSERVER gives "SELECT GETDATE()".
            // A resolver that returns null fails here, so a built instance always has a query.
            houseKeepingQuery = Objects.requireNonNull(houseKeepingQueryResolver.resolve(vendor),
                    "house keeping query must not be null");

            // Each build() resolves the query again, so changing the vendor and building again
            // gives the matching query.
            return new ProxoolPoolSettings(this);
        }
    }
}
