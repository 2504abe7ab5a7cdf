/*
 * Signals a failure to acquire a file lock. It carries a LockFailureCause that stays UNSPECIFIED
 * unless the three-argument constructor supplies one.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

public class FileStoreLockException extends IOException {

	private static final long serialVersionUID = 6020192972512767797L;

	private FileLockResult.LockFailureCause failureCause = FileLockResult.LockFailureCause.UNSPECIFIED;

	public FileStoreLockException(final String fileName, final FileLockManager.LockType lockType) {
		super("Unable to acquire " + lockType + " lock on target file: " + fileName);
	}

	public FileStoreLockException(final String fileName, final FileLockManager.LockType lockType, final FileLockResult.LockFailureCause failureCause) {
		super("Unable to acquire " + lockType + " lock on target file: " + fileName);
		this.failureCause = failureCause;
	}

	/**
	 * Uses a free-form message and leaves the failure cause UNSPECIFIED.
	 */
	public FileStoreLockException(String message) {
		super(message);
	}

	public FileLockResult.LockFailureCause getFailureCause() {
		return failureCause;
	}

}
