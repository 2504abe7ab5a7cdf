/*
 * Maps file space paths onto files under a root directory and serves them with java.io and NIO.
 * Ranged reads go through a positioned FileChannel, media reads through a stream object given this
 * driver and its executor, and writes through a buffered stream whose channel can later be
 * repositioned. Every operation resolves its path through the same mapping, so the empty path and
 * "/" both mean the root itself. Deletion never removes the root and prunes the directories it
 * leaves empty, while cleanupEmptyDirectories prunes the whole tree below the root.
 * getExceptionMeaning classes I/O errors for callers and tells a missing file apart from a missing
 * root.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.apache.commons.io.input.BoundedInputStream;

/**
 * Driver for a file space that is a directory on a local or mounted file system.
 */
public class FileStoreFileSystemDriver implements FileStoreDriver {

	private static final Log LOG = Log.makeLog();

	/**
	 * Cluster size assumed when the file system does not report a block size.
	 */
	private static final long DEFAULT_CLUSTER_SIZE = 4096;

	private final File root;
	private final ExecutorService executor;
	private final int writeBufferSize;
	/**
	 * Returned by fileCopyVerificationRequired; nothing else here reads it.
	 */
	private final boolean verifyFileCopy;

	public FileStoreFileSystemDriver(File root, ExecutorService executor, int writeBufferSize, boolean verifyFileCopy) {
		this.root = root;
		this.executor = executor;
		this.writeBufferSize = writeBufferSize;
		this.verifyFileCopy = verifyFileCopy;
	}

	/**
	 * The executor media reads run on; null runs them on the caller's thread.
	 */
	ExecutorService getExecutor() {
		return executor;
	}

	@Override
	public String toString() {
		return root.getPath();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void close() {
	}

	private File file(String name) {
		// Null, empty and "/" all resolve to the root directory itself.
		if (name == null || name.isEmpty() || name.equals("/")) {
			return root;
		}
		// A leading slash is dropped so the path is taken relative to root, and '/' becomes the
		// platform separator: "/a/b.mp4" maps to root/a/b.mp4.
		String rel = name.startsWith("/") ? name.substring(1) : name;
		return new File(root, rel.replace('/', File.separatorChar));
	}

	@Override
	public boolean fileExists(String name) throws IOException {
		return file(name).exists();
	}

	@Override
	public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean includeSubDirectories, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException {
		File dir = file(rootName);
		// A missing directory gives FileNotFoundException, which getExceptionMeaning can class as
		// a missing file; any other non-directory gives a plain IOException.
		if (!dir.isDirectory()) {
			if (!dir.exists()) {
				throw new FileNotFoundException("Directory " + dir + " does not exist");
			}
			throw new IOException(dir + " is not a directory");
		}
		// Starts with prefix "", so the names handed to createFile are paths relative to rootName:
		// rec/x.mp4 under rootName "rec" becomes "x.mp4".
		walk(dir, "", includeSubDirectories, fileNamePrefix, createFile, visitor);
	}

	/**
	 * Depth first; returns false once the visitor has asked to stop.
	 */
	private <T extends FileStoreFile> boolean walk(File dir, String relDir, boolean includeSubDirectories, String fileNamePrefix, Function<String, T> createFile, FileStoreFileVisitor<T> visitor) throws IOException {
		// listFiles returns null when the directory cannot be read, and this ends the whole walk
		// with an IOException; File.listFiles does not define the order of entries.
		File[] entries = dir.listFiles();
		if (entries == null) {
			throw new IOException("Cannot list directory " + dir);
		}
		List<File> subdirs = new ArrayList<>();
		for (File entry : entries) {
			String rel = relDir + entry.getName();
			// Subdirectories are only collected here, so the files of a directory are visited
			// before any of its subdirectories.
			if (entry.isDirectory()) {
				if (includeSubDirectories) {
					subdirs.add(entry);
				}
			} else if (fileNamePrefix == null || rel.startsWith(fileNamePrefix)) {
				if (!visitor.visitFile(createFile.apply(rel))) {
					return false;
				}
			}
		}
		for (File subdir : subdirs) {
			// Child paths get the directory name and a '/' appended; a false result from below
			// stops the walk at every level up.
			if (!walk(subdir, relDir + subdir.getName() + "/", true, fileNamePrefix, createFile, visitor)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEmpty() throws IOException {
		if (!root.isDirectory()) {
			// A root that is missing or not a directory counts as empty.
			return true;
		}
		return IoUtil.isDirEmpty(root.toPath());
	}

	@Override
	public long getLength(String name) throws IOException {
		File f = file(name);
		if (!f.isFile()) {
			throw new FileNotFoundException("File " + f + " does not exist");
		}
		return f.length();
	}

	@Override
	public long getBytesPerCluster() throws IOException {
		try {
			FileStore store = Files.getFileStore(root.toPath());
			long size = store.getBlockSize();
			// Block sizes of zero or less, and file systems that cannot report one, fall back to
			// 4096 bytes.
			return size > 0 ? size : DEFAULT_CLUSTER_SIZE;
		} catch (UnsupportedOperationException e) {
			return DEFAULT_CLUSTER_SIZE;
		}
	}

	@Override
	public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException {
		// An existing root must be a directory; a missing one is created only when createIfMissing
		// is set.
		if (root.exists()) {
			if (!root.isDirectory()) {
				throw new FileStoreValidationException(ValidationResult.Result.ERR_ROOT_NOT_DIR, root + " is not a directory");
			}
			return;
		}
		if (!createIfMissing) {
			throw new FileStoreValidationException(ValidationResult.Result.ERR_NO_DIR, "Directory " + root + " does not exist");
		}
		if (!root.mkdirs()) {
			throw new FileStoreValidationException(ValidationResult.Result.ERR_CANNOT_CREATE_DIR, "Cannot create directory " + root);
		}
	}

	@Override
	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	@Override
	public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException {
		File f = file(name);
		FileChannel channel;
		try {
			channel = FileChannel.open(f.toPath(), StandardOpenOption.READ);
		} catch (NoSuchFileException e) {
			// NoSuchFileException becomes FileNotFoundException, the type the other methods here
			// use for a missing file.
			throw new FileNotFoundException("File " + f + " does not exist");
		}
		try {
			channel.position(offset);
		} catch (IOException e) {
			// The channel is closed before the error is rethrown, since no stream owns it yet.
			IoUtil.close(channel);
			throw e;
		}
		InputStream in = Channels.newInputStream(channel);
		if (length != null) {
			// The length caps the bytes read after the offset; a null length reads to the end of
			// the file.
			return BoundedInputStream.builder().setInputStream(in).setMaxCount(length).get();
		}
		return in;
	}

	@Override
	public MediaServerStream readMedia(String name) throws IOException {
		File f = file(name);
		if (!f.isFile()) {
			throw new FileNotFoundException("File " + f + " does not exist");
		}
		// The last argument joins the absolute path, length and last-modified time, so it differs
		// once the file is rewritten with a new size or time.
		return new FileStoreDriverMediaServerStream(this, name, executor, f.getAbsolutePath() + ":" + f.length() + ":" + f.lastModified());
	}

	@Override
	public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException {
		File f = file(name);
		File parent = f.getParentFile();
		// The second isDirectory check accepts a directory made by someone else between the first
		// check and mkdirs, which then returns false.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create directory " + parent);
		}
		// The buffer is at least 512 bytes, so a configured size of 0 still buffers;
		// LocalFileOutputStream keeps the channel reachable for FileStoreOutputStream.position.
		return new LocalFileOutputStream(new FileOutputStream(f), Math.max(512, writeBufferSize));
	}

	/**
	 * Buffered stream onto a local file. Once flushed, the file's channel can move where the next
	 * bytes go (see FileStoreOutputStream.position).
	 */
	static class LocalFileOutputStream extends BufferedOutputStream {
		private final FileOutputStream file;

		LocalFileOutputStream(FileOutputStream file, int size) {
			super(file, size);
			this.file = file;
		}

		FileChannel getChannel() {
			return file.getChannel();
		}
	}

	@Override
	public long writeFile(String name, File source) throws IOException {
		if (!source.isFile()) {
			// A missing source gets its own exception type, apart from failures of the file space.
			throw new SourceNotFoundException("File " + source + " does not exist");
		}
		File f = file(name);
		File parent = f.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("Cannot create directory " + parent);
		}
		IoUtil.copyFile(source, f);
		// Returns the length of the stored copy.
		return f.length();
	}

	@Override
	public void delete(String name, boolean isDirectory) throws IOException {
		File f = file(name);
		if (!f.exists()) {
			// Deleting a missing path does nothing.
			return;
		}
		if (f.equals(root)) {
			throw new CantDeleteException("Refusing to delete the file space root " + root);
		}
		boolean ok = isDirectory ? IoUtil.deleteDir(f) : IoUtil.deleteFile(f);
		// A failed delete still counts as success when the path is gone anyway.
		if (!ok && f.exists()) {
			throw new CantDeleteException("Cannot delete " + f);
		}
		// removes parent directories left empty, up to the root
		File parent = f.getParentFile();
		// Pruning stops at the root, at the first non-empty directory and at the first directory
		// that cannot be removed. Example: deleting a/b/c.mp4 removes b if it held only that file,
		// then a if it is now empty.
		while (parent != null && !parent.equals(root) && isEmptyDir(parent)) {
			if (!parent.delete()) {
				break;
			}
			parent = parent.getParentFile();
		}
	}

	private static boolean isEmptyDir(File dir) {
		String[] names = dir.list();
		// list returns null for an unreadable directory, which then counts as not empty and is
		// kept.
		return names != null && names.length == 0;
	}

	@Override
	public void cleanupEmptyDirectories() throws IOException {
		if (root.isDirectory()) {
			// Only subdirectories of the root are pruned; the root itself and the files directly
			// in it are left alone.
			File[] entries = root.listFiles(File::isDirectory);
			if (entries != null) {
				for (File entry : entries) {
					removeEmptyDirs(entry);
				}
			}
		}
	}

	private static boolean removeEmptyDirs(File dir) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return false;
		}
		boolean empty = true;
		for (File entry : entries) {
			// Children are pruned first; any file or kept subdirectory makes this directory
			// non-empty.
			if (!entry.isDirectory() || !removeEmptyDirs(entry)) {
				empty = false;
			}
		}
		if (empty) {
			if (!dir.delete()) {
				LOG.warn("Cannot remove empty directory %s", dir);
				return false;
			}
		}
		// True only when this directory was removed, which lets the parent count it as gone.
		return empty;
	}

	@Override
	public boolean fileCopyVerificationRequired() {
		return verifyFileCopy;
	}

	@Override
	public File getDirectAccessFile(String name) throws IOException {
		// Always a file under the root, even for a name that does not exist yet.
		return file(name);
	}

	@Override
	public ErrorMeaning getExceptionMeaning(IOException e) {
		if (e instanceof CantDeleteException) {
			return ErrorMeaning.CANT_DELETE;
		}
		if (e instanceof FileNotFoundException || e instanceof NoSuchFileException) {
			// A missing file means NO_SUCH_FILE only while the root is a directory; with the root
			// gone, the whole file space counts as broken.
			return root.isDirectory() ? ErrorMeaning.NO_SUCH_FILE : ErrorMeaning.FS_BROKEN;
		}
		return ErrorMeaning.FS_BROKEN;
	}
}
