package com.albenex.pss.database.schema;

import java.sql.Connection;

/**
 * Specifies a function that checks if a database is "clean".
 * A clean database is one that is just like a default provisioned database, with no additional issues introduced.
 */
@FunctionalInterface
public interface CleanDatabaseCheck
{
  /**
   * Returns a value indicating if the given database connection is to a clean database.
   * @param connection  the connection to check
   * @return  true if the connection is to a clean database; false otherwise
   * @throws SchemaMigrationException if a database error occurs
   */
  boolean isCleanDatabase(final Connection connection) throws SchemaMigrationException;
}
