/*
 * Delegates every FileStoreReadable call to a wrapped source. Closing it also releases an
 * associated Closeable, so a resource tied to the readable is freed together with it.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileStoreReadableWithCloseAction implements FileStoreReadable,Closeable {
	private FileStoreReadable src;
	private Closeable associatedCloseable;
	
	public FileStoreReadableWithCloseAction(FileStoreReadable src, Closeable associatedCloseable) {
		this.src = src;
		this.associatedCloseable = associatedCloseable;
	}


	@Override
	public FileStoreFileSlice unsafeSlice(long offset, long length) {
		return src.unsafeSlice(offset,length);
	}

	@Override
	public InputStream read() throws IOException, FileStoreUnavailableException {
		return src.read();
	}

	@Override
	public void readStream(StreamReadReceiver receiver) throws FileStoreUnavailableException {
		src.readStream(receiver);
	}

	@Override
	public long getLength() throws FileStoreUnavailableException, FileNotFoundException {
		return src.getLength();
	}


	/**
	 * Synchronized so that concurrent closes do not interleave. Once closed, the source and
	 * associated fields are cleared, so the delegating methods can no longer reach the source.
	 */
	@Override
	public synchronized void close() throws IOException {
		try {
			if (src instanceof Closeable) {
				((Closeable)src).close();
			}
		} finally {
			IoUtil.close(associatedCloseable);
			src = null;
			associatedCloseable = null;
		}
	}

}
