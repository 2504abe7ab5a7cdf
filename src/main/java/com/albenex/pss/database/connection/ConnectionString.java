package com.albenex.pss.database.connection;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

public record ConnectionString(String subprotocol, String subname) {
    public static ConnectionString create(@NotNull String connectionString) {
        Objects.requireNonNull(connectionString, "Connection string cannot be null");

        if (!connectionString.startsWith("jdbc:")) {
            throw new IllegalArgumentException("Connection string does not start with 'jdbc:'");
        }

        // The limit of 3 keeps any later colons, such as the port, inside the subname.
        final var bits = connectionString.split(":", 3);

        // "jdbc:" alone splits into ["jdbc", ""], so it is rejected here.
        if (bits.length < 3) {
            throw new IllegalArgumentException("Connection string does not contain enough parts");
        }

        return new ConnectionString(bits[1], bits[2]);
    }
}
