/*
 * Maps each DatabaseVendor to its Liquibase dialect name, which LiquibaseSchemaManager also uses
 * as a changeset context.
 */
package com.albenex.pss.database.schema;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;

/**
 * Default implementation of {@link DialectResolver} that maps vendors to Liquibase dialect names.
 */
public class DefaultDialectResolver implements DialectResolver
{
  /**
   * Create a new {@code DefaultDialectResolver}.
   */
  public DefaultDialectResolver()
  {
  }

  @Override
  public String resolve(final DatabaseVendor vendor)
  {
    Objects.requireNonNull(vendor, "vendor must not be null");

    // No default branch: the enum switch expression must be exhaustive, so adding a vendor fails
    // compilation until it is mapped here.
    return switch (vendor)
    {
      case POSTGRESQL -> "postgresql";
      case SQLSERVER -> "mssql";
    };
  }
}
