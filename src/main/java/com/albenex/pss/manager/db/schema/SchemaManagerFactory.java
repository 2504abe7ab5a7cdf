/*
 * Builds a SchemaManager bound to a given JDBC connection, reporting any failure as
 * SchemaMigrationException so that planners can let it propagate.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.database.schema.SchemaManager;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;

public interface SchemaManagerFactory {

	@NotNull
	SchemaManager createSchemaManager(@NotNull Connection connection) throws SchemaMigrationException;

}
