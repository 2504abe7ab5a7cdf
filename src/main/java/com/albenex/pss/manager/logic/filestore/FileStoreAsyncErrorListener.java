package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * Told about write errors that a driver finds after the caller has let go of the stream, such as a
 * failed upload on close.
 */
public interface FileStoreAsyncErrorListener {

	void asyncWriteError(FileStoreDriver driver, IOException error, String name);
}
