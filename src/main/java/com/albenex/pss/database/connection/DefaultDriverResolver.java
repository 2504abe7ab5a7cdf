/*
 * Maps each vendor to its JDBC driver class name; the result is only a name, and nothing here
 * loads the class.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;

/***
 * Default implementation of the {@link DriverResolver}. Provides a simple way to select a database driver based on
 * a database vendor.
 */
public class DefaultDriverResolver implements DriverResolver {
    @Override
    public String resolve(DatabaseVendor vendor) {
        Objects.requireNonNull(vendor, "vendor must not be null");

        // No default branch, so a new vendor constant fails compilation here.
        return switch (vendor) {
            case POSTGRESQL -> "org.postgresql.Driver";
            case SQLSERVER -> "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        };
    }
}
