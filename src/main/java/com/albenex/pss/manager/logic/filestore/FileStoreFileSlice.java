/*
 * Reads a byte range of a stored file by passing its start and length to the file's ranged reads.
 * Lengths are clamped, so a range that runs past the file's end shrinks instead of failing.
 * Sub-slices are taken relative to this slice and stay inside it.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A byte range of a stored file, readable on its own.
 */
public class FileStoreFileSlice implements FileStoreReadable {

	protected final FileStoreFile file;
	protected final long offset;
	protected final long length;

	public FileStoreFileSlice(FileStoreFile file, long offset, long length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	public FileStoreFile getFile() {
		return file;
	}

	public long getOffset() {
		return offset;
	}

	@Override
	public FileStoreFileSlice unsafeSlice(long sliceOffset, long sliceLength) {
		long start = offset + sliceOffset;
		// Example: offset 100 and length 50; unsafeSlice(20, 40) starts at 120 with length min(40,
		// 30) = 30, and a sliceOffset past 50 gives length 0.
		long len = Math.max(0, Math.min(sliceLength, length - sliceOffset));
		return new FileStoreFileSlice(file, start, len);
	}

	@Override
	public InputStream read() throws IOException, FileStoreUnavailableException {
		return file.read(offset, length);
	}

	@Override
	public void readStream(StreamReadReceiver receiver) throws FileStoreUnavailableException {
		MediaServerStream stream;
		try {
			stream = file.readMedia();
		} catch (FileStoreUnavailableException e) {
			throw e;
		} catch (IOException e) {
			receiver.finished(false, false, e.getMessage());
			return;
		}
		// The range is given as start and end file offsets.
		stream.streamRead(offset, offset + length, new StreamReadReceiver() {
			@Override
			public void receiveData(long fileOffset, java.nio.ByteBuffer data, ReceiveDataCompleteCallback callback) {
				// Offsets are made relative to the slice start: with offset 100, data at file
				// offset 130 arrives as 30.
				receiver.receiveData(fileOffset - offset, data, callback);
			}

			@Override
			public void finished(boolean eof, boolean stopped, String error) {
				stream.close();
				receiver.finished(eof, stopped, error);
			}
		}, null);
	}

	/**
	 * The slice length, cut short when the file ends inside the slice.
	 */
	@Override
	public long getLength() throws FileStoreUnavailableException, FileNotFoundException {
		long fileLength = file.getLength();
		// Example: offset 100 and length 50 give 20 on a 120-byte file and 0 on an 80-byte file.
		return Math.max(0, Math.min(length, fileLength - offset));
	}

	@Override
	public String toString() {
		return file + "[" + offset + "+" + length + "]";
	}
}
