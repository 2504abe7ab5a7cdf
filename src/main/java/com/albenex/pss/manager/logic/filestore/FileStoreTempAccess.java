package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.File;

/**
 * Read access to a stored file as a local file. When the file space has no direct local file the
 * content is copied to a temporary file, which is deleted on close. A lock handed over with the
 * access is released on close too.
 */
public class FileStoreTempAccess implements Closeable {

	private final File localFile;
	private final boolean temporary;
	private FileLockHolder lockHolder;

	FileStoreTempAccess(File localFile, boolean temporary, FileLockHolder lockHolder) {
		this.localFile = localFile;
		this.temporary = temporary;
		this.lockHolder = lockHolder;
	}

	public File getLocalFile() {
		return localFile;
	}

	public boolean isTemporary() {
		return temporary;
	}

	@Override
	public void close() {
		if (temporary) {
			IoUtil.deleteFile(localFile);
		}
		if (lockHolder != null) {
			lockHolder.close();
			lockHolder = null;
		}
	}
}
