/*
 * Gives each vendor a cheap query that only reads the current time, used as the Proxool
 * house-keeping test SQL.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;

public class DefaultHouseKeepingQueryResolver implements HouseKeepingQueryResolver {
    @Override
    public String resolve(DatabaseVendor vendor) {
        Objects.requireNonNull(vendor, "vendor must not be null");

        return switch (vendor) {
            case POSTGRESQL -> "SELECT CURRENT_TIME";
            case SQLSERVER -> "SELECT GETDATE()";
        };
    }
}
