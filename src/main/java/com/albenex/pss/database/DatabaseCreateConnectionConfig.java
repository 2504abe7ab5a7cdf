/*
 * Holds database connection parameters and turns them into a JDBC URL. A non-blank
 * connectionString always wins. Otherwise a PostgreSQL URL is assembled from host, port and
 * database. The Builder produces only connection-string configs, with optional credentials.
 */
package com.albenex.pss.database;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public record DatabaseCreateConnectionConfig(
        String host,
        String port,
        String database,
        String username,
        String password,
        String connectionString
) {

    public String getJdbcUrl() {
        if (connectionString != null && !connectionString.isBlank()) {
            return connectionString;
        }

        StringBuilder url = new StringBuilder();

        // The assembled URL always uses the postgresql subprotocol, so other vendors must supply
        // connectionString.
        url.append("jdbc:postgresql:");
        if (host != null) {
            url.append("//").append(host);
            if (port != null) {
                url.append(":").append(port);
            }
            url.append("/");
        }
        url.append(database);

        return url.toString();

    }

    private record DatabaseCredentials(String username, String password) {
    }

    public static Builder builder() {
        return new Builder();
    }


    public static final class Builder {

        private String connectionString;
        private DatabaseCredentials credentials;

        private Builder() {
        }

        public Builder connectionString(@NotNull String connectionString) {
            Objects.requireNonNull(connectionString, "connectionString must not be null");

            this.connectionString = connectionString;
            return this;
        }

        /**
         * Both values are required together, matching DatabaseContext, which applies credentials
         * only when both are present.
         */
        public Builder withCredentials(@NotNull String username, @NotNull String password) {
            Objects.requireNonNull(username, "username must not be null");
            Objects.requireNonNull(password, "password must not be null");

            this.credentials = new DatabaseCredentials(username, password);
            return this;
        }

        public DatabaseCreateConnectionConfig build() {
            // Host, port and database are left null, so getJdbcUrl returns this connectionString
            // as long as it is not blank.
            Objects.requireNonNull(connectionString, "connectionString must be set");

            String username = credentials == null ? null : credentials.username();
            String password = credentials == null ? null : credentials.password();

            return new DatabaseCreateConnectionConfig(
                    null,
                    null,
                    null,
                    username,
                    password,
                    connectionString);
        }

    }
}
