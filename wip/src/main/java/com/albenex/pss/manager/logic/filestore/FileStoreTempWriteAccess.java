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

	FileStoreTempWriteAccess(ExclusiveFileStoreFile target, File localFile, boolean temporary) {
		this.target = target;
		this.localFile = localFile;
		this.temporary = temporary;
	}

	public File getLocalFile() {
		return localFile;
	}

	/**
	 * Stores a temporary file into the file space; a direct local file is already in place.
	 */
	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		if (temporary) {
			try {
				if (localFile.exists()) {
					target.copyFrom(localFile);
				}
			} finally {
				IoUtil.deleteFile(localFile);
			}
		}
	}
}
