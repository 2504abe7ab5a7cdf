/*
 * Serializable download key whose identity is a long taken from a process-wide counter.
 */
package com.albenex.pss.manager.model.download;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadKey implements Serializable {

	private static final long serialVersionUID = 2L;

	/**
	 * The counter starts at the current epoch second, and each new key atomically takes the next
	 * value, so keys made in one process get distinct ids.
	 */
	private static AtomicLong nextId = new AtomicLong(System.currentTimeMillis() / 1000);

	private final long id;

	public DownloadKey() {
		id = nextId.getAndIncrement();
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash depend only on id.
		return o instanceof DownloadKey && ((DownloadKey) o).id == id;
	}

	@Override
	public String toString() {
		return "[Key#" + id + "]";
	}
}
