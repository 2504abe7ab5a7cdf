package com.albenex.pss.manager.logic.filestore;

import java.io.Closeable;
import java.io.File;

/**
 * Access to a stored file for an external program such as ffmpeg: either the local file itself,
 * or a temporary loopback URL through which the media stream servlet serves the file. Closing it
 * withdraws the URL.
 */
public class TempFileAccess implements Closeable {

	private final File file;
	private final String url;
	private final Runnable onClose;
	private boolean closed;

	TempFileAccess(File file) {
		this.file = file;
		this.url = null;
		this.onClose = null;
	}

	TempFileAccess(String url, Runnable onClose) {
		this.file = null;
		this.url = url;
		this.onClose = onClose;
	}

	public boolean isFile() {
		return file != null;
	}

	public File getFile() {
		return file;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The argument to hand to ffmpeg or ffprobe: the local path or the URL.
	 */
	public String getFfmpegArgument() {
		return file != null ? file.getPath() : url;
	}

	@Override
	public synchronized void close() {
		if (!closed) {
			closed = true;
			if (onClose != null) {
				onClose.run();
			}
		}
	}

	@Override
	public String toString() {
		return getFfmpegArgument();
	}
}
