package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

/**
 * Storage back end of one file space: a local directory, an object store bucket or the core's
 * grid file service. Names are paths relative to the file space root, separated by '/'.
 */
public interface FileStoreDriver extends Closeable {

	/**
	 * Prepares the driver before first use.
	 */
	default void init() throws IOException {
	}

	/**
	 * Releases resources for good; the driver is not used again.
	 */
	void dispose();

	@Override
	void close();

	boolean fileExists(String name) throws IOException;

	/**
	 * Passes the files below rootName to the visitor, named through createFile from their path
	 * relative to rootName. Stops when the visitor returns false.
	 */
	<T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean includeSubDirectories, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException;

	boolean isEmpty() throws IOException;

	long getLength(String name) throws IOException;

	long getBytesPerCluster() throws IOException;

	void checkRootExists(boolean createIfMissing) throws FileStoreValidationException;

	int getWriteBufferSize();

	/**
	 * Opens the file at offset, limited to length bytes when length is not null. forcePlaintext
	 * reads the stored bytes without any decryption.
	 */
	InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException;

	MediaServerStream readMedia(String name) throws IOException;

	OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException;

	/**
	 * Writes the local file under name and returns the number of bytes written.
	 */
	default long writeFile(String name, File source) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = writeOpen(name, false)) {
			return IoUtil.copyInputStreamToOutputStream(in, out, getWriteBufferSize());
		}
	}

	default void writeTextFile(String name, String text, boolean forcePlaintext) throws IOException {
		try (OutputStream out = writeOpen(name, forcePlaintext)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	void delete(String name, boolean isDirectory) throws IOException;

	void cleanupEmptyDirectories() throws IOException;

	/**
	 * True when a copy written through this driver must be read back and compared.
	 */
	boolean fileCopyVerificationRequired();

	/**
	 * The local file behind name, or null when the driver has no local files (or stores them
	 * encrypted).
	 */
	File getDirectAccessFile(String name) throws IOException;

	ErrorMeaning getExceptionMeaning(IOException e);
}
