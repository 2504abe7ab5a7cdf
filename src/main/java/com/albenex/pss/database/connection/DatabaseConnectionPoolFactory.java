/*
 * Turns connection settings into a running pool, picking the implementation by the concrete type
 * of the settings' pool settings.
 */
package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public final class DatabaseConnectionPoolFactory {
    private DatabaseConnectionPoolFactory() {
        // nothing to do here
    }

    @NotNull
    public static DatabaseConnectionPool createPool(@NotNull DatabaseConnectionSettings settings)
            throws DatabaseConnectionException {
        Objects.requireNonNull(settings, "database connection settings cannot be null");

        final var poolSettings = Objects.requireNonNull(settings.poolSettings(),
                "connection pool settings cannot be null");

        // Exhaustive over the sealed settings interface with no default, so a new permitted
        // settings type fails compilation until a case is added here.
        return switch (poolSettings) {
            case ProxoolPoolSettings proxoolSettings -> ProxoolConnectionPool.create(settings, proxoolSettings);
            case HikariPoolSettings hikariSettings -> HikariConnectionPool.create(settings, hikariSettings);
        };
    }
}
