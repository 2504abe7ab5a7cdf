/*
 * Contract for creating or updating a database schema and checking whether an update is needed;
 * failures surface as SchemaMigrationException.
 */
package com.albenex.pss.database.schema;

import jakarta.validation.constraints.NotNull;

public interface SchemaManager {
  String UNKNOWN_SCHEMA_MANAGER = "unknown";
  @NotNull String createSchema() throws SchemaMigrationException;
  @NotNull String updateSchema() throws SchemaMigrationException;
  boolean isUpdateRequired() throws SchemaMigrationException;
}
