package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;

/**
 * A file or directory held under a lock; closing it releases the lock.
 */
public interface LockedFileStoreNode extends Closeable {

	long getFileSpaceId();

	void checkFileSpaceAvailable() throws FileStoreUnavailableException;

	/**
	 * Deletes the node, leaving it for the pending deletion clean-up if it cannot be deleted
	 * now, and releases the lock.
	 */
	void deleteEventually();

	@Override
	void close();
}
