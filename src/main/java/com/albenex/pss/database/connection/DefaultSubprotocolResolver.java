/*
 * Two-way mapping between vendors and the JDBC URL subprotocol, the word after "jdbc:".
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;

public class DefaultSubprotocolResolver implements SubprotocolResolver {
    /**
     * These must stay compile-time constants because reverseResolve switches on them.
     */
    private static final String POSTGRESQL_SUBPROTOCOL = "postgresql";
    private static final String SQLSERVER_SUBPROTOCOL = "sqlserver";

    @Override
    public String resolve(DatabaseVendor vendor) {
        Objects.requireNonNull(vendor, "vendor must not be null");

        // DatabaseConnectionSettings.Builder relies on this value for its URL prefix check.
        return switch (vendor) {
            case POSTGRESQL -> POSTGRESQL_SUBPROTOCOL;
            case SQLSERVER -> SQLSERVER_SUBPROTOCOL;
        };
    }

    @Override
    public DatabaseVendor reverseResolve(String subprotocol) {
        Objects.requireNonNull(subprotocol, "subprotocol must not be null");

        // Exact, case-sensitive match: "postgresql" maps back to POSTGRESQL, while "PostgreSQL" or
        // "postgres" throws.
        return switch(subprotocol) {
            case POSTGRESQL_SUBPROTOCOL -> DatabaseVendor.POSTGRESQL;
            case SQLSERVER_SUBPROTOCOL -> DatabaseVendor.SQLSERVER;
            default -> throw new IllegalArgumentException("Unknown subprotocol: " + subprotocol);
        };
    }
}
