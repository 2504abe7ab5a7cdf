/*
 * Looks up the JDBC driver properties that a given vendor needs.
 */
package com.albenex.pss.database.connection;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

import java.util.Properties;

public interface DriverPropertiesResolver {
    Properties resolve(@NotNull DatabaseVendor vendor);
}
