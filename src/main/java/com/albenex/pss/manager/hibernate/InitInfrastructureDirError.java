/*
 * The infrastructure (data) or configuration folder could not be created or used, reported with
 * the INFRASTRUCTURE_DIR_ERROR connection error code.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

public class InitInfrastructureDirError extends ServerConnectionException {

	private static final long serialVersionUID = 1L;

	private final String path;

	public InitInfrastructureDirError(String path, String message) {
		super(ServerConnectionException.ConErr.INFRASTRUCTURE_DIR_ERROR, message);
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
