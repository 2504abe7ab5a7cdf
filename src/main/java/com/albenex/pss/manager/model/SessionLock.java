package com.albenex.pss.manager.model;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;

import com.albenex.pss.util.Log;

/**
 * The lock a process holds on an infrastructure directory while it works on the server's data there (the
 * service, or a tool such as the database restore), as an OS file lock on a lock file in the directory.
 * release(dir) lets go of this process's lock and removes the lock file.
 */
public final class SessionLock {
	private static final Log LOG = Log.makeLog();
	private static final String LOCK_FILE_NAME = "session.lock";

	private static final Map<File, Held> HELD = new HashMap<>();

	private record Held(RandomAccessFile file, FileLock lock) {
	}

	private SessionLock() {
	}

	/**
	 * Takes the lock of the directory; false when another process holds it.
	 */
	public static synchronized boolean acquire(File infrastructureDir) throws IOException {
		File dir = infrastructureDir.getAbsoluteFile();
		if (HELD.containsKey(dir)) {
			return true;
		}
		RandomAccessFile file = new RandomAccessFile(new File(dir, LOCK_FILE_NAME), "rw");
		try {
			FileLock lock = file.getChannel().tryLock();
			if (lock == null) {
				file.close();
				return false;
			}
			HELD.put(dir, new Held(file, lock));
			return true;
		} catch (IOException | OverlappingFileLockException e) {
			file.close();
			if (e instanceof IOException io) {
				throw io;
			}
			return false;
		}
	}

	/**
	 * Lets go of this process's lock of the directory, if it holds it, and removes the lock file.
	 */
	public static synchronized void release(File infrastructureDir) {
		File dir = infrastructureDir.getAbsoluteFile();
		Held held = HELD.remove(dir);
		if (held == null) {
			return;
		}
		try {
			held.lock().release();
			held.file().close();
		} catch (IOException e) {
			LOG.warn("Error releasing session lock in %s: %s", dir, e.getMessage());
		}
		File lockFile = new File(dir, LOCK_FILE_NAME);
		if (!lockFile.delete() && lockFile.exists()) {
			LOG.warn("Cannot delete %s", lockFile);
		}
	}
}
