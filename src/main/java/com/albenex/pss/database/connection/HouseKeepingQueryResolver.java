/*
 * Supplies the per-vendor query that Proxool uses to test its connections.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

public interface HouseKeepingQueryResolver {
    @NotNull
    String resolve(@NotNull DatabaseVendor vendor);
}
