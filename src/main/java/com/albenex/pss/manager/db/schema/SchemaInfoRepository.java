/*
 * Reads and writes the single SchemaInfo record over a JDBC connection the caller supplies, and
 * checks whether its backing table exists so callers can test before reading.
 */
package com.albenex.pss.manager.db.schema;

import com.albenex.pss.manager.hibernate.SchemaInfo;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

public interface SchemaInfoRepository {

	boolean doesTableExist(@NotNull Connection connection) throws SQLException;

	@NotNull
	SchemaInfo get(@NotNull Connection connection) throws SQLException;

	void save(@NotNull Connection connection, @NotNull SchemaInfo schemaInfo) throws SQLException;

}
