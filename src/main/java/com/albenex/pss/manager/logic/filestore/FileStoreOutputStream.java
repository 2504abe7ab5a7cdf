package com.albenex.pss.manager.logic.filestore;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Stream writing a stored file. Counts the bytes written; after close, getSpaceConsumed gives the
 * space the file takes in the file space. Also a channel, for writers that fill buffers (live stream
 * recording).
 */
public class FileStoreOutputStream extends FilterOutputStream implements WritableByteChannel {

	private final FileStoreController store;
	private final String name;
	private long count;
	private long pos;
	private boolean closed;
	private long spaceConsumed;

	FileStoreOutputStream(FileStoreController store, String name, OutputStream out) {
		super(out);
		this.store = store;
		this.name = name;
	}

	@Override
	public void write(int b) throws IOException {
		try {
			out.write(b);
		} catch (IOException e) {
			throw store.handleException(e);
		}
		pos++;
		count = Math.max(count, pos);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		try {
			out.write(b, off, len);
		} catch (IOException e) {
			throw store.handleException(e);
		}
		pos += len;
		count = Math.max(count, pos);
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		int len = src.remaining();
		if (src.hasArray()) {
			write(src.array(), src.arrayOffset() + src.position(), len);
			src.position(src.limit());
		} else {
			byte[] copy = new byte[len];
			src.get(copy);
			write(copy, 0, len);
		}
		return len;
	}

	@Override
	public boolean isOpen() {
		return !closed;
	}

	@Override
	public void flush() throws IOException {
		try {
			out.flush();
		} catch (IOException e) {
			throw store.handleException(e);
		}
	}

	/**
	 * Moves where the next bytes are written, for writers that go back to fix up an earlier part
	 * of the file (the size in an MP4 box header). What is buffered is written first. Only a file
	 * on a local file system can seek.
	 */
	public void position(long newPosition) throws IOException {
		flush();
		if (!(out instanceof FileStoreFileSystemDriver.LocalFileOutputStream local)) {
			throw new UnsupportedOperationException("Cannot seek in " + this);
		}
		try {
			local.getChannel().position(newPosition);
			pos = newPosition;
		} catch (IOException e) {
			throw store.handleException(e);
		}
	}

	public long getBytesWritten() {
		return count;
	}

	/**
	 * Bytes taken on disk by the file, rounded up to whole clusters; only known after close.
	 */
	public long getSpaceConsumed() {
		return spaceConsumed;
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			out.close();
		} catch (IOException e) {
			throw store.handleException(e);
		}
		long cluster;
		try {
			cluster = store.getBytesPerCluster();
		} catch (IOException e) {
			cluster = 1;
		}
		spaceConsumed = FileSpaceFileSize.forLength(count, cluster).getSizeOnDisk();
	}

	@Override
	public String toString() {
		return store + "/" + name;
	}
}
