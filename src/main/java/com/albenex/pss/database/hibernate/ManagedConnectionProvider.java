/*
 * Hibernate connection provider that borrows connections from a Proxool pool created and owned
 * elsewhere (ProxoolConnectionPool). The pool is named by the "hibernate.proxool.pool_alias"
 * property; closing the session factory leaves the pool running.
 */
package com.albenex.pss.database.hibernate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.spi.Configurable;

public class ManagedConnectionProvider implements ConnectionProvider, Configurable {
	private static final long serialVersionUID = 1L;

	public static final String POOL_ALIAS = "hibernate.proxool.pool_alias";

	private String alias;

	@Override
	public void configure(Map<String, Object> configurationValues) {
		Object value = configurationValues.get(POOL_ALIAS);
		if (value == null)
			throw new HibernateException("No Proxool pool alias given in " + POOL_ALIAS);
		alias = value.toString();
	}

	@Override
	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection("proxool." + alias);
	}

	@Override
	public void closeConnection(Connection connection) throws SQLException {
		// Closing a pooled connection hands it back to the pool.
		connection.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	public boolean isUnwrappableAs(Class<?> unwrapType) {
		return unwrapType.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		if (unwrapType.isInstance(this))
			return unwrapType.cast(this);
		throw new HibernateException("Cannot unwrap " + getClass().getName() + " as " + unwrapType.getName());
	}
}
