package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives external programs access to stored files. Files with a direct local file are handed over
 * as a path; others (encrypted or remote file spaces) get a random id under the loopback
 * "/media-stream/" URL, which the media stream servlet resolves through getStream while the
 * access is open.
 */
public class TempFileAccessLogic {

	private static final Log LOG = Log.makeLog();

	public static final String URL_PATH = "/media-stream/";

	private final Logic logic;
	private final Map<String, FileStoreFile> openAccesses = new ConcurrentHashMap<>();

	public TempFileAccessLogic(Logic logic) {
		this.logic = logic;
	}

	public TempFileAccess access(FileStoreFile file) throws IOException {
		File direct = file.getDirectAccessFile();
		if (direct != null) {
			return new TempFileAccess(direct);
		}
		String id = UUID.randomUUID().toString();
		openAccesses.put(id, file);
		String base = logic.gridLogic().getLoopbackUrl();
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		LOG.info("Temporary access %s opened for %s", id, file);
		return new TempFileAccess(base + URL_PATH + id, () -> {
			openAccesses.remove(id);
			LOG.info("Temporary access %s closed", id);
		});
	}

	/**
	 * The stream for an open access id, or null when the id is unknown or closed.
	 */
	public MediaServerStream getStream(String id) throws IOException {
		FileStoreFile file = openAccesses.get(id);
		return file == null ? null : file.readMedia();
	}

	public boolean isOpen(String id) {
		return openAccesses.containsKey(id);
	}
}
