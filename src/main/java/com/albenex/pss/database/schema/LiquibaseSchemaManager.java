/*
 * Runs Liquibase migrations and reports a fingerprint of the applied changesets. A static create
 * builds the Liquibase Database with this module's changelog and lock table names, then
 * force-releases any held lock before returning an instance. createSchema runs every changeset
 * under the baseline, schema and data contexts. updateSchema first marks baseline changesets as
 * run without executing them, then runs the schema and data changesets. Both return a SHA-256
 * fingerprint of the ran-changeset list, so a database created from scratch and one brought up to
 * date reach the same value when their history matches. isUpdateRequired checks for pending
 * changesets using the same contexts as updateSchema.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.RanChangeSet;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Liquibase schema manager for the application.
 */
public class LiquibaseSchemaManager implements SchemaManager
{
  /**
   * Replaces Liquibase's default history table name. Set on the Database in createDatabase before
   * any operation.
   */
  private static final String CHANGE_LOG_TABLE_NAME = "schema_changelog";
  private static final String CHANGE_LOG_LOCK_TABLE_NAME = "schema_changelog_lock";

  /**
   * Context for changesets that build the initial schema. Only createSchema runs them;
   * updateSchema records them as run.
   */
  private static final String CONTEXT_NAME_BASELINE = "baseline";
  private static final String CONTEXT_NAME_SCHEMA = "schema";
  private static final String CONTEXT_NAME_DATA = "data";

  /**
   * No label filter, so labels never exclude a changeset.
   */
  private static final LabelExpression EMPTY_LABELS = new LabelExpression();

  private final Liquibase liquibase;

  private final String dialect;

  /**
   * Supplies the extra contexts added to both the full and the update context sets.
   */
  private final LiquibaseMigrationSettings settings;

  /**
   * Creates a new schema manager for the specified {@link Liquibase} instance.
   * @param liquibase the Liquibase instance used to manage the schema
   * @param dialect   the dialect to use when managing the schema
   * @param settings  arbitrary settings needed to manage the schema
   */
  private LiquibaseSchemaManager(@NotNull final Liquibase liquibase,
                                 @NotNull final String dialect,
                                 @NotNull final LiquibaseMigrationSettings settings)
  {
    this.liquibase = liquibase;
    this.dialect = dialect;
    this.settings = settings;
  }

  @Override
  public String createSchema() throws SchemaMigrationException
  {
    try
    {
      // Includes baseline, so a database starting empty gets every changeset.
      final Contexts contexts = getAllContexts();
      liquibase.update(contexts, EMPTY_LABELS);
    }
    catch (final LiquibaseException e)
    {
      final String message = createErrorMessage("Executing schema creation changesets");
      throw new SchemaMigrationException(message, e);
    }

    // Reached only after a successful update, so the fingerprint reflects the new state.
    return computeFingerprint();
  }

  @Override
  public boolean isUpdateRequired() throws SchemaMigrationException
  {
    try
    {
      final Contexts contexts = getUpdateContexts();
      // Uses the update contexts, so baseline changesets that are not recorded do not by
      // themselves make an update required.
      final List<ChangeSet> changes = liquibase.listUnrunChangeSets(contexts, EMPTY_LABELS);
      return !changes.isEmpty();
    }
    catch (final LiquibaseException e)
    {
      final String message = createErrorMessage("Checking for unrun changesets");
      throw new SchemaMigrationException(message, e);
    }
  }

  @Override
  public String updateSchema() throws SchemaMigrationException
  {
    try
    {
      final Contexts baselineContexts = getBaselineContexts();
      // Records baseline changesets in the history table without executing them. The history then
      // matches what createSchema would have produced, and the fingerprint agrees.
      liquibase.changeLogSync(baselineContexts, EMPTY_LABELS);

      final Contexts updateContexts = getUpdateContexts();
      // Runs only schema, data, dialect and extra-context changesets. Baseline is excluded, so
      // baseline objects are not re-created.
      liquibase.update(updateContexts, EMPTY_LABELS);
    }
    catch (final LiquibaseException e)
    {
      final String message = createErrorMessage("Updating schema");
      throw new SchemaMigrationException(message, e);
    }

    return computeFingerprint();
  }

  /**
   * Computes a SHA-256 fingerprint over the sorted id, author and changelog of every changeset that has been run.
   * @return  the hex encoded fingerprint
   * @throws SchemaMigrationException if the fingerprint cannot be computed
   */
  @NotNull
  private String computeFingerprint() throws SchemaMigrationException
  {
    try
    {
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The list is copied because sorting the list returned by Liquibase in place could change
      // its state.
      final ArrayList<RanChangeSet> changes = new ArrayList<>(liquibase.getDatabase().getRanChangeSetList());
      // Sorting by id, then author, then normalised path makes the fingerprint independent of
      // execution order. The cast to Function picks the key-extractor overload of thenComparing,
      // which would otherwise be ambiguous for a method reference.
      changes.sort(
        Comparator.comparing(RanChangeSet::getId)
          .thenComparing((Function<RanChangeSet, String>)RanChangeSet::getAuthor)
          .thenComparing(ranChangeSet -> DatabaseChangeLog.normalizePath(ranChangeSet.getChangeLog())));
      for (final RanChangeSet change : changes)
      {
        digest.update(change.getId().getBytes(StandardCharsets.UTF_8));
        // A zero byte follows each field, so id "ab" with author "c" hashes differently from id
        // "a" with author "bc". Example: id "1", author "x", changelog "db/c.xml" contributes
        // "1\0x\0db/c.xml\0".
        digest.update((byte)0);
        digest.update(change.getAuthor().getBytes(StandardCharsets.UTF_8));
        digest.update((byte)0);
        digest.update(DatabaseChangeLog.normalizePath(change.getChangeLog()).getBytes(StandardCharsets.UTF_8));
        digest.update((byte)0);
      }
      // The 32-byte digest becomes a 64-character lowercase hex string. An empty history still
      // yields the hash of no input.
      return HexFormat.of().formatHex(digest.digest());
    }
    catch (final NoSuchAlgorithmException e)
    {
      throw new SchemaMigrationException("Failed to create digest for schema fingerprint", e);
    }
    catch (final DatabaseException e)
    {
      throw new SchemaMigrationException("Failed to compute schema fingerprint", e);
    }
  }

  /**
   * Returns all of the Liquibase contexts.
   * @return an object containing all of the first class Liquibase contexts
   */
  @NotNull
  private Contexts getAllContexts()
  {
    // The dialect name is also a context, which selects changesets written for this database.
    final Contexts contexts = new Contexts(CONTEXT_NAME_BASELINE, CONTEXT_NAME_SCHEMA, CONTEXT_NAME_DATA, dialect);
    settings.additionalContexts().forEach(contexts::add);
    return contexts;
  }

  /**
   * Returns the Liquibase contexts for updates.
   * Unlike all contexts, this does not include the baseline context.
   * @return an object containing the Liquibase contexts needed to run update changelogs.
   */
  @NotNull
  private Contexts getUpdateContexts()
  {
    // Same as getAllContexts except for baseline, so repeated updates never touch baseline
    // changesets.
    final Contexts contexts = new Contexts(CONTEXT_NAME_SCHEMA, CONTEXT_NAME_DATA, dialect);
    settings.additionalContexts().forEach(contexts::add);
    return contexts;
  }

  /**
   * Returns the Liquibase contexts for baseline changeset synchronization.
   * @return an object containing the baseline Liquibase contexts.
   */
  @NotNull
  private Contexts getBaselineContexts()
  {
    // Extra contexts are not added here, so only baseline and dialect changesets are synchronised.
    return new Contexts(CONTEXT_NAME_BASELINE, dialect);
  }

  @NotNull
  private String createErrorMessage(@NotNull final String message)
  {
    return createErrorMessage(message, dialect, liquibase.getChangeLogFile());
  }

  @NotNull
  private static String createErrorMessage(@NotNull final String message,
                                           @NotNull final String dialect,
                                           @NotNull final String changeLogFile)
  {
    // Example: "Error executing operation: Updating schema, dialect=postgresql,
    // changelog=db/changelog.xml".
    return String.format("Error executing operation: %s, dialect=%s, changelog=%s",
                         message,
                         dialect,
                         changeLogFile);
  }

  /**
   * Create the {@link Database} object for Liquibase.
   * This performs database vendor detection and sets the change log and lock table names.
   * @param connection    the database connection to use to create the Liquibase database
   * @return  the Liquibase database instance
   * @throws DatabaseException if a database exception occurs while deducing the database vendor
   */
  @NotNull
  private static Database createDatabase(@NotNull final Connection connection) throws DatabaseException
  {
    // Liquibase detects the vendor from the JDBC connection metadata and picks the matching
    // Database implementation.
    final Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
      new JdbcConnection(connection));
    // Both table names must be set before Liquibase reads history or takes a lock; otherwise its
    // default tables would be used.
    database.setDatabaseChangeLogTableName(getSchemaChangeLogTableName());
    database.setDatabaseChangeLogLockTableName(CHANGE_LOG_LOCK_TABLE_NAME);
    return database;
  }

  /**
   * Clears the Liquibase lock unconditionally, so a lock left by an interrupted earlier run cannot
   * block migrations. On failure it reports the lock table name, or "unknown" when no Database is
   * attached.
   */
  private static void releaseLocks(@NotNull final Liquibase liquibase,
                                   @NotNull final String dialect) throws SchemaMigrationException
  {
    try
    {
      liquibase.forceReleaseLocks();
    }
    catch (final LiquibaseException e)
    {
      final Database database = liquibase.getDatabase();
      final String lockTable = database == null ? "unknown" : database.getDatabaseChangeLogLockTableName();
      final String message = String.format(
        "Error executing operation: Attempting to release database lock, dialect=%s, lockTable=%s",
        dialect,
        lockTable);
      throw new SchemaMigrationException(message, e);
    }
  }

  /**
   * Creates a schema manager for the given {@code connection}, {@code changeLogFile}, {@code dialect} and
   * {@code settings}.
   * @param connection    a connection to the database to manage
   * @param dialect       the name of the Liquibase change set dialect
   * @param changeLogFile the path to the file containing the change sets for the schema
   * @param settings      settings to manage the schema
   * @return  a Liquibase schema manager for the application
   * @throws SchemaMigrationException if an error occurs creating the schema manager
   */
  @NotNull
  public static LiquibaseSchemaManager create(@NotNull final Connection connection,
                                              @NotNull final String dialect,
                                              @NotNull final String changeLogFile,
                                              @NotNull final LiquibaseMigrationSettings settings)
    throws SchemaMigrationException
  {
    // These checks reject null arguments before any database work.
    Objects.requireNonNull(connection);
    Objects.requireNonNull(dialect);
    Objects.requireNonNull(changeLogFile);
    Objects.requireNonNull(settings);

    try
    {
      final Database database = createDatabase(connection);
      // The changelog path is resolved on the classpath through ClassLoaderResourceAccessor.
      final Liquibase liquibase = new Liquibase(changeLogFile, new ClassLoaderResourceAccessor(), database);
      return create(liquibase, dialect, settings);
    }
    catch (final DatabaseException e)
    {
      final String message = createErrorMessage("Creating Liquibase instance",
                                                dialect,
                                                changeLogFile);
      throw new SchemaMigrationException(message, e);
    }
  }

  /**
   * Creates a schema manager for the given {@code liquibase} instance and {@code dialect}.
   * @param liquibase the Liquibase instance to manage the schema
   * @param dialect   the name of the Liquibase change set dialect
   * @return  a Liquibase schema manager for the application
   * @throws SchemaMigrationException if an error occurs creating the schema manager
   */
  @NotNull
  public static LiquibaseSchemaManager create(@NotNull final Liquibase liquibase,
                                              @NotNull final String dialect) throws SchemaMigrationException
  {
    // No extra contexts; only the fixed contexts and the dialect apply.
    return create(liquibase, dialect, new LiquibaseMigrationSettings(Set.of()));
  }

  /**
   * Creates a schema manager for the given {@code liquibase} instance, {@code dialect} and {@code settings}.
   * @param liquibase         the Liquibase instance to manage the schema
   * @param dialect           the name of the Liquibase change set dialect
   * @param settings  options for running the database migrations
   * @return  a Liquibase schema manager for the application
   * @throws SchemaMigrationException if an error occurs creating the schema manager
   */
  @NotNull
  private static LiquibaseSchemaManager create(@NotNull final Liquibase liquibase,
                                               @NotNull final String dialect,
                                               @NotNull final LiquibaseMigrationSettings settings)
    throws SchemaMigrationException
  {
    Objects.requireNonNull(liquibase);
    Objects.requireNonNull(dialect);
    Objects.requireNonNull(settings);

    // Runs before the manager exists, so every instance starts with the lock table cleared. A
    // failure here means no manager is returned.
    releaseLocks(liquibase, dialect);

    return new LiquibaseSchemaManager(liquibase, dialect, settings);
  }

  /**
   * Returns the name of the database table for Liquibase change set history.
   * @return  the name of the database table for Liquibase change set history
   */
  @NotNull
  public static String getSchemaChangeLogTableName()
  {
    // Exposed so other code can query the same history table Liquibase writes to.
    return CHANGE_LOG_TABLE_NAME;
  }
}
