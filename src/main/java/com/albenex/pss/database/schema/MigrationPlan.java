/*
 * Sealed result of migration planning. Create and Upgrade wrap a MigrationAction whose execute
 * takes a connection, performs the migration and returns a schema fingerprint. NoAction carries no
 * action. execute lives on the subclasses rather than the base class, so callers must first check
 * requiresSchemaChange or match on the subtype before running anything. The sealed permits clause
 * limits the cases to these three, which lets switch patterns over a plan be exhaustive.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;

/**
 * A plan that specifies the actions to migrate a database schema to the correct schema.
 */
public abstract sealed class MigrationPlan permits MigrationPlan.Create, MigrationPlan.Upgrade, MigrationPlan.NoAction
{
  /**
   * Indicates if the plan requires a schema creation or upgrade.
   * @return  true if a schema creation or upgrade is required; false otherwise
   */
  public boolean requiresSchemaChange()
  {
    // True for Create and Upgrade; only NoAction overrides this.
    return true;
  }

  /**
   * Action to initialise a database schema from scratch.
   */
  public static final class Create extends MigrationPlan
  {
    private final MigrationAction createAction;

    /**
     * Creates a new instance of {@code Create} using the specified {@code createAction}.
     * @param createAction  the action to create the schema
     */
    public Create(@NotNull final MigrationAction createAction)
    {
      // Stored as given and called once for each execute call.
      this.createAction = createAction;
    }

    /**
     * Executes the create action using the given {@code connection}.
     * @param connection  a connection to the database that is to be migrated
     * @return the change fingerprint corresponding to the database schema
     * @throws SchemaMigrationException if an error occurs creating the schema
     */
    @NotNull
    public String execute(@NotNull final Connection connection) throws SchemaMigrationException
    {
      // Delegates to the action and returns its fingerprint; SchemaMigrationException propagates
      // unchanged.
      return createAction.execute(connection);
    }
  }

  /**
   * Action to upgrade an existing database schema.
   */
  public static final class Upgrade extends MigrationPlan
  {
    private final MigrationAction upgradeAction;

    /**
     * Creates a new instance of {@code Upgrade} using the specified {@code upgradeAction}.
     * @param upgradeAction  the action to upgrade the schema
     */
    public Upgrade(@NotNull final MigrationAction upgradeAction)
    {
      this.upgradeAction = upgradeAction;
    }

    /**
     * Executes the upgrade action using the given {@code connection}.
     * @param connection  a connection to the database that is to be migrated
     * @return the change fingerprint corresponding to the database schema
     * @throws SchemaMigrationException if an error occurs upgrading the schema
     */
    @NotNull
    public String execute(@NotNull final Connection connection) throws SchemaMigrationException
    {
      // Delegates to the action and returns its fingerprint; SchemaMigrationException propagates
      // unchanged.
      return upgradeAction.execute(connection);
    }
  }

  /**
   * Action corresponding to no database schema changes.
   */
  public static final class NoAction extends MigrationPlan
  {
    @Override
    public boolean requiresSchemaChange()
    {
      // Tells callers there is nothing to run; NoAction has no execute method.
      return false;
    }
  }

  /**
   * Action that migrates a database schema.
   */
  @FunctionalInterface
  public interface MigrationAction
  {
    /**
     * Executes the migration action using the given {@code connection}.
     * @param connection  a connection to the database that is to be migrated
     * @return the change fingerprint corresponding to the database schema
     * @throws SchemaMigrationException if an error occurs migrating the schema
     */
    @NotNull
    String execute(@NotNull final Connection connection) throws SchemaMigrationException;
  }
}
