package com.albenex.pss.manager.logic.filestore;

import java.io.File;
import java.io.IOException;

/**
 * Local directory where drivers without local files stage data, such as the S3 driver's uploads.
 */
public class FileStoreTempDir {

	private final File dir;

	public FileStoreTempDir(File dir) {
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}

	/**
	 * A new empty temporary file whose name ends with the last part of name.
	 */
	public File getTempFile(String name) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Cannot create temporary directory " + dir);
		}
		String base = name;
		int slash = base.lastIndexOf('/');
		if (slash >= 0) {
			base = base.substring(slash + 1);
		}
		base = base.replaceAll("[^A-Za-z0-9._-]", "_");
		if (base.length() > 64) {
			base = base.substring(base.length() - 64);
		}
		return File.createTempFile("s3-", "-" + base, dir);
	}
}
