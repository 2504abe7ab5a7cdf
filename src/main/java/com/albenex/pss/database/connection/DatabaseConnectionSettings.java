/*
 * Immutable bundle of driver class, driver properties, JDBC URL, optional credentials and pool
 * settings, assembled by the nested Builder. The builder takes three resolvers up front, and
 * build() uses the vendor to check the URL's subprotocol, look up the driver class and copy the
 * vendor's driver properties. Credential parts that the URL already carries are dropped from the
 * separate credentials so they are not given twice. Pool implementations read the values through
 * the accessors, and driverPropertiesWithCredentials merges user and password into one Properties
 * for pools configured purely by properties.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Properties;

/**
 * Settings needed to establish a new connection to the database.
 */
public final class DatabaseConnectionSettings {
    private final String driverClassName;
    /**
     * The Properties created during build(); it is never handed out directly, see
     * driverProperties().
     */
    private final Properties driverProperties;
    private final String jdbcUrl;
    /**
     * Null when withCredentials was never called; either part inside may be null after build()
     * strips what the URL already gives.
     */
    private final DatabaseCredentials credentials;
    /**
     * May be null, since build() does not require pool settings, though the factory rejects null.
     */
    private final DatabaseConnectionPoolSettings poolSettings;

    /**
     * Takes the builder's values by reference; build() creates a fresh Properties each time, so
     * built instances never share one.
     */
    private DatabaseConnectionSettings(Builder builder) {
        this.driverClassName = builder.driverClassName;
        this.driverProperties = builder.driverProperties;
        this.jdbcUrl = builder.jdbcUrl;
        this.credentials = builder.credentials;
        this.poolSettings = builder.poolSettings;
    }

    /**
     * @return JDBC driver class name
     */
    public String driverClassName() {
        return driverClassName;
    }

    /**
     * @return JDBC driver properties
     */
    public Properties driverProperties() {
        // Returns a copy so callers cannot change the Properties held here.
        final var copy = new Properties();
        copy.putAll(driverProperties);
        return copy;
    }
    /**
     * @return URL to connect to the database
     */
    public String jdbcUrl() {
        return jdbcUrl;
    }

    /**
     * @return username to use when connecting to the database
     */
    public String username() {
        // Null both without credentials and when build() cleared the username because the URL
        // names a user.
        return credentials != null
                ? credentials.username()
                : null;
    }


    /**
     * @return password to use when connecting to the database
     */
    public String password() {
        // Null without credentials, or when the URL already contains "password=".
        return credentials != null
                ? credentials.password()
                : null;
    }

    /**
     * @return Settings for the DB pool
     */
    public DatabaseConnectionPoolSettings poolSettings() {
        return poolSettings;
    }

    /**
     * Does this configuration use credentials
     * @return true if credentials are specified; false otherwise
     */
    public boolean hasCredentials() {
        // Still true when build() has cleared both parts, e.g. a URL with user= and password= plus
        // withCredentials leaves credentials (null, null).
        return credentials != null;
    }

    /**
     * Merges properties from the driver properties and credentials to make one single set of properties to be passed
     * to underlying factories to create a connection pool.
     * @return Merged properties
     */
    Properties driverPropertiesWithCredentials() {
        // Starts from a copy so adding user and password never alters the stored driver
        // properties.
        final var properties = new Properties();
        properties.putAll(driverProperties);

        if (credentials != null) {
            // "user" and "password" are the standard JDBC property names; null or blank values are
            // left out, so a cleared username adds no key.
            if (credentials.username() != null && !credentials.username().isBlank()) {
                properties.setProperty("user", credentials.username());
            }

            if (credentials.password() != null && !credentials.password().isBlank()) {
                properties.setProperty("password", credentials.password());
            }
        }

        return properties;
    }

    /**
     * Get a builder instance for building {@link DatabaseConnectionSettings} instances.
     * @param driverResolver             Used to get the driver class name for the specified database vendor
     * @param propertiesResolver         Used to get the driver properties for the specified database vendor
     * @param subprotocolResolver        Used to ensure consistency between the subprotocol in the JDBC url with the
     *                                   specified database vendor
     * @return Builder instance
     */
    public static Builder builder(@NotNull DriverResolver driverResolver,
                                  @NotNull DriverPropertiesResolver propertiesResolver,
                                  @NotNull SubprotocolResolver subprotocolResolver){
        return new Builder(driverResolver, propertiesResolver, subprotocolResolver);
    }

    /**
     * Private, so credentials are set only through withCredentials and read only through the outer
     * accessors.
     */
    private record DatabaseCredentials(
            String username,
            String password
    ) { }

    /**
     * Vendor and jdbcUrl are required, credentials and pool settings optional; later calls to a
     * setter overwrite earlier ones.
     */
    public static final class Builder {
        private final DriverResolver driverResolver;
        private final DriverPropertiesResolver propertiesResolver;
        private final SubprotocolResolver subprotocolResolver;

        private DatabaseVendor vendor;
        private String jdbcUrl;
        private DatabaseCredentials credentials;
        private DatabaseConnectionPoolSettings poolSettings;

        /**
         * Filled in by build() from the resolvers, never by a setter.
         */
        private String driverClassName;
        private Properties driverProperties;

        private Builder(DriverResolver driverResolver,
                        DriverPropertiesResolver propertiesResolver,
                        SubprotocolResolver subprotocolResolver) {
            this.driverResolver = Objects.requireNonNull(driverResolver, "driver resolver must not be null");
            this.propertiesResolver = Objects.requireNonNull(propertiesResolver, "properties resolver must not be null");
            this.subprotocolResolver = Objects.requireNonNull(subprotocolResolver, "subprotocol resolver must not be null");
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
         * JDBC URL to use to connect to the database
         *
         * @param jdbcUrl JDBC connection URL
         * @return this builder instance
         */
        public Builder jdbcUrl(@NotNull String jdbcUrl) {
            this.jdbcUrl = Objects.requireNonNull(jdbcUrl, "jdbc url must not be null");
            return this;
        }

        /**
         * Username and password to use when connecting to the database
         *
         * @param username Username to authenticate with
         * @param password Password to authenticate with
         * @return this builder instance
         */
        public Builder withCredentials(@NotNull String username, @NotNull String password) {
            Objects.requireNonNull(username, "username must not be null");
            Objects.requireNonNull(password, "password must not be null");
            // Both parts must be non-null here, but build() may later replace either with null.
            this.credentials = new DatabaseCredentials(username, password);
            return this;
        }

        /**
         * Settings for the connection pool used to manage connections to the database.
         *
         * @param poolSettings Settings for the connection pool
         * @return this builder instance
         */
        public Builder withPool(@NotNull DatabaseConnectionPoolSettings poolSettings) {
            this.poolSettings = Objects.requireNonNull(poolSettings, "pool settings must not be null");
            return this;
        }

        /**
         * Builds an instance of {@link DatabaseConnectionSettings}; all mandatory parameters must be set before calling
         * this method.
         *
         * @return Built instance
         */
        public DatabaseConnectionSettings build() {
            Objects.requireNonNull(vendor, "vendor must be set");
            Objects.requireNonNull(jdbcUrl, "jdbc url must be set");

            final var subprotocol = subprotocolResolver.resolve(vendor);
            if (!jdbcUrl.startsWith("jdbc:" + subprotocol)) {
                throw new IllegalArgumentException("jdbc url must match the vendor subprotocol");
            }

            if (isConnectionStringSpecifyingUser() && credentials != null) {
                final var oldCredentials = this.credentials;
                this.credentials = new DatabaseCredentials(null, oldCredentials.password());
            }

            // Runs after the user check, so a URL carrying both user= and password= leaves
            // credentials (null, null).
            if (isConnectionStringSpecifyingPassword() && credentials != null) {
                final var oldCredentials = this.credentials;
                this.credentials = new DatabaseCredentials(oldCredentials.username(), null);
            }

            // Resolved on every build(), so changing the vendor and building again gives matching
            // driver values.
            driverClassName = driverResolver.resolve(vendor);
            final var resolvedProperties = propertiesResolver.resolve(vendor);
            // Copied, so the Properties returned by the resolver is never shared with the built
            // settings.
            driverProperties = new Properties();
            driverProperties.putAll(resolvedProperties);

            return new DatabaseConnectionSettings(this);
        }

        /**
         * Lower-casing makes "User=" and "USERNAME=" match as well.
         */
        private boolean isConnectionStringSpecifyingUser() {
            final var jdbcUrlLower = jdbcUrl.toLowerCase();
            return jdbcUrlLower.contains("user=") || jdbcUrlLower.contains("username=");
        }

        private boolean isConnectionStringSpecifyingPassword() {
            return jdbcUrl.toLowerCase().contains("password=");
        }
    }
}
