/*
 * Source of single JDBC connections; the unpooled implementation opens a new one through
 * DriverManager on each call.
 */
package com.albenex.pss.manager.db.connection;

import jakarta.validation.constraints.NotNull;

import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseConnectionProvider
{
	@NotNull
	Connection getConnection() throws SQLException;
}
