package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/**
 * Builds the driver for a file space.
 */
public interface FileStoreDriverFactory {

	FileStoreDriver createDriver(FileStoreDriverSettings settings, FileStoreAsyncErrorListener errorListener) throws IOException;

	ExecutorService getExecutorService();
}
