package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;

/**
 * A held file or entity lock; closing it releases the lock.
 */
public interface FileLockHolder extends Closeable {

	long getFileSpaceId();

	String getPath();

	/**
	 * Turns a shared lock into an exclusive one; fails while other holders share the lock.
	 */
	void upgradeToExclusive() throws FileStoreLockException;

	boolean isClosed();

	@Override
	void close();
}
