package com.albenex.pss.manager.logic.filestore;


/**
 * A locked node that this holder may change: write, replace or delete at once.
 */
public interface ExclusiveFileStoreNode extends LockedFileStoreNode {

	/**
	 * Deletes the node now and releases the lock.
	 */
	void deleteNow();
}
