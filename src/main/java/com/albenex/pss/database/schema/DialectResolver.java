package com.albenex.pss.database.schema;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

/**
 * Maps database vendors to their corresponding Liquibase dialects.
 */
public interface DialectResolver
{
  /**
   * Returns the Liquibase dialect for the given {@code vendor}.
   * @param vendor  the database vendor
   * @return  the corresponding dialect key
   */
  String resolve(@NotNull DatabaseVendor vendor);
}
