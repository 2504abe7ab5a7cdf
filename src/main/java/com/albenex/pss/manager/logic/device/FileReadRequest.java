package com.albenex.pss.manager.logic.device;

import java.util.function.Consumer;

/**
 * A request for an agent to upload (part of) a device file: the URL to upload to, the element of
 * a multi-element file, and the offset to start from. Closing it tells its owner, once, that it
 * ended, with the error when it failed.
 */
public class FileReadRequest {
	private final String url;
	private final String element;
	private final long offset;
	private final Consumer<String> closed;
	private boolean isClosed;

	public FileReadRequest(String url, long offset, Consumer<String> closed) {
		this(url, null, offset, closed);
	}

	public FileReadRequest(String url, String element, long offset, Consumer<String> closed) {
		this.url = url;
		this.element = element;
		this.offset = offset;
		this.closed = closed;
	}

	public String getUrl() {
		return url;
	}

	/** The element of a multi-element file to upload, or null for a single-element file. */
	public String getElement() {
		return element;
	}

	public long getOffset() {
		return offset;
	}

	/** Ends the request; error is null when it ended normally. Only the first call has effect. */
	public void close(String error) {
		synchronized (this) {
			if (isClosed)
				return;
			isClosed = true;
		}
		if (closed != null)
			closed.accept(error);
	}

	public synchronized boolean isClosed() {
		return isClosed;
	}
}
