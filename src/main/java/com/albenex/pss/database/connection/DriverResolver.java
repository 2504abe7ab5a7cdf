/*
 * Looks up the JDBC driver class name for a vendor.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

public interface DriverResolver {
    @NotNull String resolve(@NotNull DatabaseVendor vendor);
}
