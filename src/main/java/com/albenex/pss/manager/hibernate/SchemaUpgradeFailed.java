/*
 * Exception for a failed schema upgrade, reported with the SCHEMA_UPGRADE_FAIL connection error
 * code.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class SchemaUpgradeFailed extends ServerConnectionException {

	private static final long serialVersionUID = 1L;

	private String fromApplicationVersion;
	private String fromSchemaFingerprint;

	/**
	 * Records the application version and schema fingerprint the upgrade started from.
	 */
	public SchemaUpgradeFailed(String failure, String fromApplicationVersion, String fromSchemaFingerprint) {
		super(ServerConnectionException.ConErr.SCHEMA_UPGRADE_FAIL, failure);
		this.fromApplicationVersion = fromApplicationVersion;
		this.fromSchemaFingerprint = fromSchemaFingerprint;
	}

	/**
	 * Used when the failure wraps another exception; the from-version and fingerprint fields stay
	 * null.
	 */
	public SchemaUpgradeFailed(String failure, Throwable cause) {
		super(ServerConnectionException.ConErr.SCHEMA_UPGRADE_FAIL, failure, cause);
	}

}
