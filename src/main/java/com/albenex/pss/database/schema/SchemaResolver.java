/*
 * Contract that maps a database vendor to a non-null schema string for that vendor.
 */
package com.albenex.pss.database.schema;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

public interface SchemaResolver {
  @NotNull String resolve(@NotNull DatabaseVendor databaseVendor);
}
