/*
 * Factory that ignores the settings and always returns one shared NoopMigrationPlanner. That
 * planner has no instance fields.
 */
package com.albenex.pss.database.schema;

/**
 * Migration planner factory that creates {@link NoopMigrationPlanner} instances.
 */
public class NoopMigrationPlannerFactory implements MigrationPlannerFactory
{
  /**
   * Static instance of {@link NoopMigrationPlanner} to minimise allocations.
   */
  private static final NoopMigrationPlanner NO_ACTION_MIGRATION_PLANNER = new NoopMigrationPlanner();

  @Override
  public MigrationPlanner createMigrationPlanner(final DatabaseMigrationSettings settings)
  {
    // Every call returns the same planner; settings are not read.
    return NO_ACTION_MIGRATION_PLANNER;
  }
}
