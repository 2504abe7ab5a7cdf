/*
 * Immutable record that holds extra Liquibase context names. The compact constructor replaces the
 * given set with an unmodifiable copy.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

import java.util.Set;

/**
 * Configuration properties for Liquibase migrations.
 * @param additionalContexts  additional Liquibase contexts to consider when running database migrations.
 */
public record LiquibaseMigrationConfig(@NotNull Set<String> additionalContexts)
{
  /**
   * Creates an instance of {@link LiquibaseMigrationConfig}.
   */
  public LiquibaseMigrationConfig
  {
    // Set.copyOf throws NullPointerException for a null set or a null element and tolerates
    // duplicates. Later changes to the caller's set are not seen.
    additionalContexts = Set.copyOf(additionalContexts);
  }

  /**
   * Creates a {@code LiquibaseMigrationConfig} whose additional contexts set is empty.
   * @return  a {@code LiquibaseMigrationConfig} whose additional contexts set is empty
   */
  public static LiquibaseMigrationConfig empty()
  {
    return new LiquibaseMigrationConfig(Set.of());
  }

  /**
   * Returns the additional Liquibase contexts to consider when running database migrations.
   * @return  the additional Liquibase contexts to consider when running database migrations
   */
  @Override
  @NotNull
  public Set<String> additionalContexts()
  {
    // Returns the unmodifiable copy, so callers cannot change the record's state.
    return additionalContexts;
  }
}
