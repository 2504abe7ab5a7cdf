/*
 * Planner that always returns one shared NoAction plan and never uses the connection it is given.
 */
package com.albenex.pss.database.schema;

import java.sql.Connection;

/**
 * Migration planner that does not make any changes; the schema of the database is assumed to be correct.
 */
public class NoopMigrationPlanner implements MigrationPlanner
{
  /**
   * One instance is enough because NoAction has no state.
   */
  private static final MigrationPlan NO_ACTION_PLAN = new MigrationPlan.NoAction();

  @Override
  public MigrationPlan getSchemaMigrationPlan(final Connection connection) throws SchemaMigrationException
  {
    return NO_ACTION_PLAN;
  }
}
