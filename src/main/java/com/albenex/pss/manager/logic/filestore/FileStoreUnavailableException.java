package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Thrown when a file space cannot be used, for example because it is broken or the server's file
 * storage is frozen.
 */
public class FileStoreUnavailableException extends IOException {

	private static final long serialVersionUID = 1L;

	public enum Reason {
		BROKEN
	}

	private final Reason reason;

	public FileStoreUnavailableException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}

	public FileStoreUnavailableException(Reason reason, String message, Throwable cause) {
		super(message, cause);
		this.reason = reason;
	}

	public Reason getReason() {
		return reason;
	}
}
