/*
 * Maps each DatabaseVendor to its default schema: "public" for PostgreSQL and "dbo" for SQL
 * Server.
 */
package com.albenex.pss.database.schema;

import com.albenex.pss.database.DatabaseVendor;

import java.util.Objects;

/**
 * Default implementation of {@link SchemaResolver} that maps vendors to default database schemas.
 */
public class DefaultSchemaResolver implements SchemaResolver
{
  /**
   * Creates a new {@code DefaultSchemaResolver}.
   */
  public DefaultSchemaResolver()
  {
  }

  @Override
  public String resolve(final DatabaseVendor vendor)
  {
    Objects.requireNonNull(vendor, "vendor must not be null");

    // No default branch: adding a vendor constant breaks compilation here until it is given a
    // schema.
    return switch (vendor)
    {
      case POSTGRESQL -> "public";
      case SQLSERVER -> "dbo";
    };
  }
}
