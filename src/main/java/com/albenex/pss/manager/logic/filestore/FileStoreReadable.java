package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.StreamReadReceiver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Something whose bytes can be read: a stored file or a slice of one.
 */
public interface FileStoreReadable {

	/**
	 * A slice of this readable that does not check its lock.
	 */
	FileStoreFileSlice unsafeSlice(long offset, long length);

	InputStream read() throws IOException, FileStoreUnavailableException;

	/**
	 * Reads the whole content asynchronously into the receiver.
	 */
	void readStream(StreamReadReceiver receiver) throws FileStoreUnavailableException;

	long getLength() throws FileStoreUnavailableException, FileNotFoundException;
}
