/*
 * Exception for a failed creation of the database schema, reported with the SCHEMA_CREATE_FAIL
 * connection error code.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class SchemaCreateFailed extends ServerConnectionException {

	private static final long serialVersionUID = 1L;

	public SchemaCreateFailed(String failure, Throwable cause) {
		super(ServerConnectionException.ConErr.SCHEMA_CREATE_FAIL, failure, cause);
	}
}
