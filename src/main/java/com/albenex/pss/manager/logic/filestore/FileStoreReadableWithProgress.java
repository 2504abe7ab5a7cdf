/*
 * Forwards every call to the wrapped readable and adds to the progress the bytes that actually
 * reach the caller, through both the blocking stream and the asynchronous receiver. Slices come
 * straight from the wrapped readable, so reads through them add nothing to the progress.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.util.Progress;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Wraps a readable so that the bytes read from it are added to a progress, for example to report
 * how far a device has got downloading a firmware image.
 */
public class FileStoreReadableWithProgress implements FileStoreReadable {

	private final FileStoreReadable src;
	private final Progress progress;

	public FileStoreReadableWithProgress(FileStoreReadable src, Progress progress) {
		this.src = src;
		this.progress = progress;
	}

	@Override
	public FileStoreFileSlice unsafeSlice(long offset, long length) {
		return src.unsafeSlice(offset, length);
	}

	@Override
	public InputStream read() throws IOException, FileStoreUnavailableException {
		return new FilterInputStream(src.read()) {
			@Override
			public int read() throws IOException {
				int b = super.read();
				// End of stream (-1) counts nothing.
				if (b >= 0) {
					progress.incrementDone(1);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// Only bytes actually read are counted; 0 and -1 add nothing.
				if (n > 0) {
					progress.incrementDone(n);
				}
				return n;
			}
		};
	}

	@Override
	public void readStream(StreamReadReceiver receiver) throws FileStoreUnavailableException {
		src.readStream(new StreamReadReceiver() {
			@Override
			public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
				// The size is taken before forwarding, since the receiver may consume the buffer
				// and change its remaining count.
				int n = data.remaining();
				receiver.receiveData(fileOffset, data, stop -> {
					// Progress moves only when the receiver reports it has finished with the data,
					// and before that completion is passed on.
					progress.incrementDone(n);
					callback.receiveDataComplete(stop);
				});
			}

			@Override
			public void finished(boolean eof, boolean stopped, String error) {
				receiver.finished(eof, stopped, error);
			}
		});
	}

	@Override
	public long getLength() throws FileStoreUnavailableException, FileNotFoundException {
		return src.getLength();
	}
}
