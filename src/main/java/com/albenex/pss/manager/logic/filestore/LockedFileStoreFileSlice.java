package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;

/**
 * A slice of a locked file. The lock stays with the file's owner: closing the slice only ends the
 * slice's own use, so a cached locked file can hand out many slices.
 */
public class LockedFileStoreFileSlice extends FileStoreFileSlice implements Closeable {

	private volatile boolean closed;

	public LockedFileStoreFileSlice(LockedFileStoreFile file, long offset, long length) {
		super(file, offset, length);
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() {
		closed = true;
	}
}
