/*
 * Exposes a local InputStream over RMI as an exported object that hands out the data in chunks of
 * up to 16384 bytes. toInputStream turns such a remote reference back into an ordinary InputStream
 * that fetches the next chunk only once the current one is used up. Closing the local wrapper
 * closes the remote stream.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;

public class RemoteInputStreamImpl implements RemoteInputStream {
	private transient InputStream is;

	private RemoteInputStreamImpl(InputStream is) {
		this.is = is;
	}

	public static RemoteInputStreamImpl create(InputStream is) {
		var remoteInputStream = new RemoteInputStreamImpl(is);
		RmiHelper.exportServerObject(remoteInputStream, null);
		return remoteInputStream;
	}

	@Override
	public byte[] readChunk() throws RemoteException {
		try {
			// A new buffer is needed on each call because a full buffer is returned as is, without
			// a copy. null marks end of stream, and a short read of, say, 100 bytes returns a
			// 100-byte copy.
			byte[] data = new byte[16384];
			int bytesRead = is.read(data);
			if (bytesRead == -1) return null;
			if (bytesRead == data.length) return data;
			return Arrays.copyOf(data, bytesRead);
		}
		catch (IOException iox) {
			throw new RemoteException("Error reading chunk", iox);
		}
	}

	@Override
	public void close() throws RemoteException {
		IoUtil.close(is);
	}

	/**
	 * Convenience method to convert remote to local InputStream.
	 */
	public static InputStream toInputStream(RemoteInputStream ris) {
		return new InputStream() {
			byte[] chunk;
			int pos;
			boolean eof;

			@Override
			public int read() throws IOException {
				readMore();
				if (eof) return -1;
				return chunk[pos++] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				readMore();
				if (eof) return -1;
				int result = 0;
				while (true) {
					// Example: with 10 bytes left in the chunk and len 25, the loop copies 10,
					// fetches the next chunk and copies 15 more. At end of stream it returns the
					// count copied so far.
					int copyCount = Math.min(len, chunk.length - pos);
					System.arraycopy(chunk, pos, b, off, copyCount);
					pos += copyCount;
					result += copyCount;
					if (len == copyCount) return result;
					readMore();
					if (eof) return result;
					len -= copyCount;
					off += copyCount;
				}
			}

			@Override
			public void close() throws IOException {
				if (ris != null) ris.close();
			}

			private void readMore() throws IOException {
				if (chunk == null || pos == chunk.length) {
					if (ris != null) {
						chunk = ris.readChunk();
						pos = 0;
						eof = (chunk == null);
					}
					else eof = true;
				}
			}
		};
	}
}
