/*
 * Immutable migration settings built only through Builder. The caller picks a vendor, a migration
 * source and tool settings (currently only Liquibase). build then checks all three and asks the
 * dialect and schema resolvers to translate the vendor. With the default resolvers, POSTGRESQL
 * gives dialect "postgresql" and schema "public", and SQLSERVER gives "mssql" and "dbo". Values
 * are copied from the builder into final fields at construction, so later builder changes do not
 * affect a built instance.
 */
package com.albenex.pss.database.schema;

import com.albenex.pss.database.DatabaseVendor;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * Specifies common settings for managing database migrations.
 * {@code DatabaseMigrationSettings} instances are immutable.
 */
public final class DatabaseMigrationSettings
{
  private final String dialect;
  private final String schema;
  private final String migrationSource;
  private final DatabaseMigrationToolSettings migrationToolSettings;

  /**
   * Creates a new instance of {@code DatabaseMigrationSettings} using the specified builder.
   * @param builder  the builder to define the {@code DatabaseMigrationSettings} values
   */
  private DatabaseMigrationSettings(final Builder builder)
  {
    // Copies from the builder. build has already resolved dialect and schema before this runs.
    dialect = builder.dialect;
    schema = builder.schema;
    migrationSource = builder.migrationSource;
    migrationToolSettings = builder.migrationToolSettings;
  }

  /**
   * Returns the dialect to use for database migrations.
   * @return the dialect to use for database migrations
   */
  public String dialect()
  {
    return dialect;
  }

  /**
   * Returns the name of the file that defines the database migrations.
   * @return  the name of the file that defines the database migrations
   */
  public String migrationSource()
  {
    return migrationSource;
  }

  /**
   * Returns the schema that contains the application tables.
   * @return  the schema that contains the application tables
   */
  public String schema()
  {
    return schema;
  }

  /**
   * Returns the specific database migration tool settings.
   * @return  the specific database migration tool settings
   */
  public DatabaseMigrationToolSettings migrationToolSettings()
  {
    return migrationToolSettings;
  }

  /**
   * Returns a new builder for constructing a {@link DatabaseMigrationSettings}.
   * @param dialectResolver the resolver to use to map database vendors to dialects
   * @param schemaResolver  the resolver to use to map database vendors to schemas
   * @return a new builder for creating a {@link DatabaseMigrationSettings}
   */
  public static Builder builder(final DialectResolver dialectResolver, final SchemaResolver schemaResolver)
  {
    // Custom resolvers let callers map vendors to other dialect names or schemas.
    return new Builder(dialectResolver, schemaResolver);
  }

  /**
   * Returns a new builder for constructing a {@link DatabaseMigrationSettings} that will use the default resolvers
   * for dialects and schemas.
   * @return a new builder for creating a {@link DatabaseMigrationSettings}
   */
  public static Builder builder()
  {
    return new Builder(new DefaultDialectResolver(), new DefaultSchemaResolver());
  }

  /**
   * Class that allows the construction of {@link DatabaseMigrationSettings} instances.
   */
  public static final class Builder
  {
    private final DialectResolver dialectResolver;
    private final SchemaResolver schemaResolver;

    /**
     * Required. Set by forVendor and checked in build.
     */
    private DatabaseVendor vendor;
    private String migrationSource;
    /**
     * Never set directly by callers. Filled by build from dialectResolver.
     */
    private String dialect;
    /**
     * Never set directly by callers. Filled by build from schemaResolver.
     */
    private String schema;
    /**
     * Required. Currently set only through withLiquibase; a later call replaces an earlier one.
     */
    private DatabaseMigrationToolSettings migrationToolSettings;

    /**
     * Creates a new {@code DatabaseMigrationSettings} object builder.
     * @param dialectResolver the resolver to use to map database vendors to dialects.
     * @param schemaResolver  the resolver to use to map database vendors to schemas.
     */
    private Builder(final DialectResolver dialectResolver, final SchemaResolver schemaResolver)
    {
      this.dialectResolver = dialectResolver;
      this.schemaResolver = schemaResolver;
    }

    /**
     * Specifies the vendor used by the database to which the migrations are to be applied.
     * @param vendor  the vendor to which the migrations are to be applied
     * @return  the current builder instance
     */
    public Builder forVendor(@NotNull final DatabaseVendor vendor)
    {
      this.vendor = Objects.requireNonNull(vendor, "vendor must not be null");
      return this;
    }

    /**
     * Specifies the path to the file that defines the database migrations that are to be applied.
     * @param migrationSource the path to the file that defines the database migrations
     * @return  the current builder instance
     */
    public Builder migrationSource(@NotNull final String migrationSource)
    {
      this.migrationSource = Objects.requireNonNull(migrationSource, "migrationSource must not be null");
      return this;
    }

    /**
     * Specifies that Liquibase is to be used to perform the database migrations.
     * @param liquibaseMigrationConfig  Liquibase specific settings
     * @return  the current builder instance
     */
    public Builder withLiquibase(@NotNull final LiquibaseMigrationConfig liquibaseMigrationConfig)
    {
      Objects.requireNonNull(liquibaseMigrationConfig, "liquibaseMigrationConfig must not be null");
      // Converts the config into settings. The contexts set is copied again, so the config and the
      // settings never share a mutable set.
      migrationToolSettings = new LiquibaseMigrationSettings(liquibaseMigrationConfig.additionalContexts());
      return this;
    }

    /**
     * Returns a new immutable {@code DatabaseMigrationSettings}.
     * @return  an instance of {@code DatabaseMigrationSettings}
     */
    public DatabaseMigrationSettings build()
    {
      // Fails fast with a NullPointerException naming the missing setting when a required setter
      // was not called.
      Objects.requireNonNull(vendor, "vendor must be set");
      Objects.requireNonNull(migrationSource, "migrationSource must be set");
      Objects.requireNonNull(migrationToolSettings, "migrationToolSettings must be set");

      // Resolution waits until build, so calling forVendor again before build simply changes the
      // result. A builder can be built repeatedly, and each build re-resolves.
      dialect = dialectResolver.resolve(vendor);
      schema = schemaResolver.resolve(vendor);

      return new DatabaseMigrationSettings(this);
    }
  }
}
