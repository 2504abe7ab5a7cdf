package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;

/**
 * Interface implemented by migration planners. A migration planner is responsible for creating migration plan for a
 * database schema.
 */
@FunctionalInterface
public interface MigrationPlanner
{
  /**
   * Returns a migration plan to migrate the database that is accessible via the given {@code connection} to the
   * correct schema.
   * @param connection  a connection to the database that is to be migrated
   * @return a migration plan of actions needed to migrate the database to the correct schema
   * @throws SchemaMigrationException if an error occurs creating the migration plan
   */
  @NotNull
  MigrationPlan getSchemaMigrationPlan(@NotNull final Connection connection) throws SchemaMigrationException;
}
