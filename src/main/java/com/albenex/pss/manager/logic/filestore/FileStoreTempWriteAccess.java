package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Write access to a stored file through a local file. When the file space has no direct local
 * file, the caller writes a temporary file that is stored on close and then deleted.
 */
public class FileStoreTempWriteAccess implements Closeable {

	private final ExclusiveFileStoreFile target;
	private final File localFile;
	private final boolean temporary;
	private boolean closed;
	private boolean committed;

	FileStoreTempWriteAccess(ExclusiveFileStoreFile target, File localFile, boolean temporary) {
		this.target = target;
		this.localFile = localFile;
		this.temporary = temporary;
	}

	public File getLocalFile() {
		return localFile;
	}

	/**
	 * Stores the written file into the file space now, keeping the local file readable until
	 * close; a direct local file is already in place.
	 */
	public void commit() throws IOException {
		if (temporary && !committed) {
			target.copyFrom(localFile);
		}
		committed = true;
	}

	/**
	 * Stores a temporary file into the file space (unless commit already did); a direct local file
	 * is already in place.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		if (temporary) {
			try {
				if (!committed && localFile.exists()) {
					target.copyFrom(localFile);
				}
			} finally {
				IoUtil.deleteFile(localFile);
			}
		}
	}
}
