/*
 * Checked exception for a failure while planning or executing a database schema migration; the
 * cause carries the underlying SQL, Liquibase or upgrade error.
 */
package com.albenex.pss.database.schema;

public class SchemaMigrationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaMigrationException(String message) {
		super(message);
	}

	public SchemaMigrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
