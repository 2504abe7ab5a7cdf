/*
 * Supplies per-vendor driver properties in a fresh Properties on each call: PostgreSQL gets the
 * time-zone key set to GMT, SQL Server an empty set.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;
import java.util.Properties;

public class DefaultDriverPropertiesResolver implements DriverPropertiesResolver {
    private static final String POSTGRESQL_DRIVER_PROPERTY_TIMEZONE = "time-zone";

    @Override
    public Properties resolve(DatabaseVendor vendor) {
        Objects.requireNonNull(vendor, "vendor must not be null");

        final var properties = new Properties();

        // the PostgreSQL driver is given an explicit GMT time zone
        return switch (vendor) {
            // The switch covers every vendor with no default, so a new vendor will not compile
            // until it is handled here.
            case POSTGRESQL -> {
                properties.setProperty(POSTGRESQL_DRIVER_PROPERTY_TIMEZONE, "GMT");
                yield properties;
            }
            case SQLSERVER -> properties;
        };
    }
}
