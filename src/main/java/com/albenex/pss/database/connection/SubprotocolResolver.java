/*
 * Maps vendors to JDBC URL subprotocols, and subprotocols back to their vendor.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

public interface SubprotocolResolver {
    @NotNull String resolve(@NotNull DatabaseVendor vendor);
    @NotNull DatabaseVendor reverseResolve(@NotNull String subprotocol);
}
