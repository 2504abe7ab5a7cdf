package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Thrown by a driver when a file or directory cannot be deleted.
 */
public class CantDeleteException extends IOException {

	private static final long serialVersionUID = 1L;

	public CantDeleteException(String message) {
		super(message);
	}

	public CantDeleteException(String message, Throwable cause) {
		super(message, cause);
	}
}
