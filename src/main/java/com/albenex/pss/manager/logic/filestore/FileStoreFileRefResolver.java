package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Turns references made by FileStoreNode.toRef back into nodes, for media sessions and download
 * pipes that carry files between threads or servers.
 */
public interface FileStoreFileRefResolver {

	FileStoreFile resolve(String ref);

	FileStoreDir resolveDir(String ref);

	/**
	 * Resolves the reference and takes an exclusive lock on the file.
	 */
	ExclusiveFileStoreFile resolveExclusive(String ref) throws IOException;

	/**
	 * Executor on which media reads and their callbacks run.
	 */
	Executor getMediaExecutor();
}
