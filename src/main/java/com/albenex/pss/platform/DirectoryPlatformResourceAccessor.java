package com.albenex.pss.platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resources are files directly in one directory (the one holding the request file; the current
 * directory when null). Names with a path in them are refused.
 */
public class DirectoryPlatformResourceAccessor implements PlatformResourceAccessor {
	private final File dir;

	public DirectoryPlatformResourceAccessor(File dir) {
		this.dir = dir == null ? new File(".") : dir;
	}

	@Override
	public Path getResource(String name) throws IOException {
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || name.equals(".")) {
			throw new FileNotFoundException("Invalid resource name: " + name);
		}
		Path p = dir.toPath().resolve(name);
		if (!Files.isRegularFile(p)) {
			throw new FileNotFoundException("Resource not found: " + p);
		}
		return p;
	}
}
