/*
 * Liquibase-specific tool settings, the only permitted implementation of the sealed
 * DatabaseMigrationToolSettings. The record holds an unmodifiable set of extra context names.
 * LiquibaseSchemaManager adds these to its fixed contexts.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;
import java.util.Set;

/**
 * Specifies Liquibase specific database migration settings.
 * @param additionalContexts  the additional Liquibase contexts to consider when running database migrations
 */
public record LiquibaseMigrationSettings(@NotNull Set<String> additionalContexts)
  implements DatabaseMigrationToolSettings
{
  /**
   * Creates a new {@code LiquibaseMigrationSettings}.
   * @param additionalContexts  the additional Liquibase contexts to consider when running database migrations
   */
  public LiquibaseMigrationSettings(@NotNull final Set<String> additionalContexts)
  {
    // Rejects a null set with a clear message before copying. Set.copyOf then rejects null
    // elements.
    Objects.requireNonNull(additionalContexts, "additionalContexts cannot be null");
    // The record field is assigned explicitly because this is a full canonical constructor, not a
    // compact one.
    this.additionalContexts = Set.copyOf(additionalContexts);
  }

  /**
   * Creates a {@code LiquibaseMigrationSettings} whose properties are empty.
   * @return  a {@code LiquibaseMigrationSettings} whose properties are empty
   */
  public static LiquibaseMigrationSettings empty()
  {
    // No extra contexts, so only the manager's fixed contexts apply.
    return new LiquibaseMigrationSettings(Set.of());
  }

  /**
   * Returns the additional Liquibase contexts to consider when running database migrations.
   * @return  the additional Liquibase contexts to consider when running database migrations
   */
  @Override
  @NotNull
  public Set<String> additionalContexts()
  {
    return additionalContexts;
  }
}
