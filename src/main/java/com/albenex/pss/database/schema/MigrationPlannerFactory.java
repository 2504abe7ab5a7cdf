package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

/**
 * Interface implemented by migration planner factories. A migration planner factory is responsible for creating new
 * migration planners.
 */
@FunctionalInterface
public interface MigrationPlannerFactory
{
  /**
   * Creates a migration planner using the given {@code settings}.
   * @param settings  the settings for performing database migrations.
   * @return a migration planner
   */
  @NotNull
  MigrationPlanner createMigrationPlanner(@NotNull final DatabaseMigrationSettings settings);
}
