/*
 * Static helpers for file names and paths: suffix parsing and rewriting, replacing unsafe
 * characters, ancestor and relative-path checks, zip and gzip packing, moving directories, and
 * keeping user-supplied names inside a base folder. The class holds no state beyond the log and
 * constant patterns, so every method works on its own. The compression methods open two streams,
 * copy through IoUtil, close both in finally, and report the result as a boolean. The path
 * resolvers normalise first, then prefix-check, and throw FileNameResolveException on escape.
 * moveDir tries an atomic rename, then a plain rename, then a per-file tree walk, and leaves a
 * marker file in the source when anything stays behind.
 */
package com.albenex.pss.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class FileUtil {

	private static final DeferredLog LOG = DeferredLog.makeLog();

	// define allowable characters
	private static final String UNSAFE_FILE_CHARS = "[^A-Z0-9a-z_+.-]";
	/**
	 * Unlike the file-name set, this one excludes '.', so a directory name loses its dots as well.
	 */
	private static final String UNSAFE_DIR_CHARS = "[^A-Z0-9a-z_+-]";
	/**
	 * Allows '/' as a separator but not backslash, so a backslash left after sanitizeFilepath's
	 * traversal removal becomes '_'.
	 */
	private static final String UNSAFE_FILEPATH_CHARS = "[^A-Z0-9a-z_+./-]";

	// these patterns attempt to block directory traversal in filenames like: ../../../etc/passwd
	private static final String UNSAFE_FILE_ESCAPE1 = "^[.][.](?:[/\\\\][.][.])*(?:$|[/\\\\])"; // start
	private static final String UNSAFE_FILE_ESCAPE2 = "[/\\\\][.][.](?:[/\\\\][.][.])*$"; // end
	private static final String UNSAFE_FILE_ESCAPE3 = "([/\\\\])[.][.](?:[/\\\\][.][.])*[/\\\\]"; // middle

	/**
	 * Precompiled because areCharsDirNameSafe runs it with find() on every call.
	 */
	private static final Pattern UNSAFE_DIR_CHARS_PATTERN = Pattern.compile(UNSAFE_DIR_CHARS);
	private static final String DEFAULT_REPLACEMENT_CHAR = "_";
	/**
	 * Marker that moveDir writes into a source folder it could not fully empty; a later tree walk
	 * never moves a file with this name.
	 */
	private static final String CANT_DELETE_FILENAME = "could_not_delete.txt";

	/**
	 * Climbs getParentFile until it returns null, working lexically without absolutising, so a
	 * relative "a/b" yields "a" rather than a drive.
	 */
	public static File getDrive(File file) {
		File root = file;
		while ((file = file.getParentFile()) != null)
			root = file;
		return root;
	}

	/**
	 * Null gives the literal "(null)" instead of throwing, so the result can go straight into log
	 * messages.
	 */
	public static Object path(File file) {
		if (file == null) {
			return "(null)";
		} else {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Generate a relative path from rootFolder to file. Both must exist.
	 */
	public static String getRelativePath(File file, File rootFolder) throws IOException {
		// The assert runs only with -ea. The substring assumes the canonical root is a prefix
		// followed by one separator, e.g. root /data and file /data/x/y.txt give "x/y.txt".
		assert fileIsAncestor(rootFolder, file);
		String filePath = file.getCanonicalPath();
		String rootFolderPath = rootFolder.getCanonicalPath();
		return filePath.substring(rootFolderPath.length() + 1);
	}

	// tests if the given file is an ancestor folder of the given file
	public static boolean fileIsAncestor(File ancestor, File descendant) {
		assert ancestor != null;
		assert descendant != null;
		File parentFile = descendant.getParentFile();
		if (parentFile == null)
			return false;
		if (ancestor.equals(parentFile))
			return true;
		return fileIsAncestor(ancestor, parentFile);
	}

	/**
	 * Writes a single entry named after the source file's last name element. IO errors are logged
	 * and rethrown, so a false return only means closing failed.
	 */
	public static boolean zipFile(File file, File zipFile) throws IOException {
		assert file != null;
		assert zipFile != null;
		ZipOutputStream zos = null;
		FileInputStream fis = null;
		boolean succeeded = false;
		try {
			fis = new FileInputStream(file);
			zos = new ZipOutputStream(new FileOutputStream(zipFile));
			zos.putNextEntry(new ZipEntry(file.getName()));
			IoUtil.copyInputStreamToOutputStream(fis, zos, 4096);
			succeeded = true;
		} catch (IOException iox) {
			LOG.error(iox, "Error zipping file %s to file %s", file.getPath(), zipFile.getPath());
			throw iox;
		} finally {
			// Closing finishes the zip archive, so a failed close makes the result false even
			// though the copy succeeded.
			succeeded &= IoUtil.close(zos, fis);
		}
		return succeeded;
	}

	/**
	 * Reads only the first entry. Unlike zipFile, IO errors here are logged and turned into a
	 * false return rather than thrown.
	 */
	public static boolean unzipSingleFile(File zipFile, File destFile) throws IOException {
		assert zipFile != null;

		ZipInputStream zis = null;
		FileOutputStream fos = null;
		boolean succeeded = false;

		try {
			zis = new ZipInputStream(new FileInputStream(zipFile));
			zis.getNextEntry(); // we assume there is just 1 entry ...
			fos = new FileOutputStream(destFile);
			IoUtil.copyInputStreamToOutputStream(zis, fos, 4096);
			succeeded = true;
		} catch (IOException iox) {
			LOG.error(iox, "Error unzipping file from zipfile %s to dest file %s", zipFile, destFile);
		} finally {
			succeeded &= IoUtil.close(zis, fos);
		}

		return succeeded;
	}

	/**
	 * Entry names start with the folder's own name, so unpacking recreates the folder itself and
	 * not just its contents.
	 */
	public static boolean zipFolder(File folder, File zipFile) throws IOException {
		assert folder != null;
		assert zipFile != null;
		assert folder.isDirectory();

		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		boolean succeeded = false;

		try {
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			zipDir(folder, folder, zos);
			succeeded = true;
		} catch (IOException iox) {
			LOG.error(iox, "Error zipping folder %s to file %s", folder.getPath(), zipFile.getPath());
			throw iox;
		} finally {
			if (!IoUtil.close(zos, fos))
				succeeded = false;
		}

		return succeeded;
	}

	/**
	 * Recurses depth-first and adds entries only for files, so empty subdirectories produce no
	 * entry. For root /tmp/report and file /tmp/report/a/b.txt, the entry on Unix is
	 * "report/a/b.txt".
	 */
	private static void zipDir(File folderToZip, File rootFolder, ZipOutputStream zos) throws IOException {
		LOG.info("Adding folder to zip: %s", folderToZip.getPath());
		assert folderToZip.isDirectory();
		for (File file : IoUtil.listDir(folderToZip)) {
			if (file.isDirectory()) {
				zipDir(file, rootFolder, zos);
			} else {
				String relativePath = rootFolder.getName() + File.separator + getRelativePath(file, rootFolder);
				LOG.info("Adding file to zip: %s", relativePath);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					zos.putNextEntry(new ZipEntry(relativePath));
					IoUtil.copyInputStreamToOutputStream(fis, zos, 4096);
				} finally {
					// Each input is closed before the next entry, so only one source file is open
					// at a time.
					IoUtil.close(fis);
				}
			}
		}
	}

	/**
	 * Uses the last dot only, so "a.tar.gz" becomes "a.tar" and a name without a dot comes back
	 * unchanged.
	 */
	public static String stripFileSuffix(String filename) {
		int index = filename.lastIndexOf('.');
		return index == -1 ? filename : filename.substring(0, index);
	}

	/**
	 * A name without a dot matches only a null suffix, and the comparison ignores case, so "X.GZ"
	 * has suffix "gz".
	 */
	public static boolean hasFileSuffix(String filename, String suffix) {
		String fileSuffix = getSuffix(filename, '.');
		if (fileSuffix == null)
			return suffix == null;
		else
			return fileSuffix.equalsIgnoreCase(suffix);
	}

	/**
	 * Returns "" when the name ends with the character, e.g. "file." gives "".
	 */
	public static String getSuffix(String filename, char suffixChar) {
		int index = filename.lastIndexOf(suffixChar);
		return index == -1 ? null : filename.substring(index + 1);
	}

	public static String changeFileSuffix(String filename, String suffix) {
		return stripFileSuffix(filename) + "." + suffix;
	}

	/**
	 * For example "log.3" gives 3, "log" gives defaultIfNone, and "log.x" logs the parse error and
	 * returns 0, since index starts at 0.
	 */
	public static Integer parseSuffixToInt(String filename, Integer defaultIfNone, boolean failIfNone) {
		String suffix = FileUtil.getSuffix(filename, '.');

		Integer index = 0;
		if (suffix != null) {
			try {
				index = Integer.parseInt(suffix);
			} catch (Throwable t) {
				LOG.error(t, "Error parsing suffix: %s", suffix);
			}
		} else {
			index = defaultIfNone;
		}

		// Index can be null only through the no-suffix branch, so failIfNone throws only when
		// there is no suffix and the default is null.
		if (failIfNone && index == null) {
			throw new Error("Can't parse index from filename suffix: " + filename);
		}

		return index;
	}

	/**
	 * The output sits next to the source, so "a.txt" becomes "a.txt.gz"; the source is kept.
	 */
	public static boolean gzipFile(File sourceFile) {
		File gzipFile = new File(sourceFile.getParentFile(), sourceFile.getName() + ".gz");
		return gzipFile(sourceFile, gzipFile);
	}

	/**
	 * Catches any Throwable and deletes the partial output on failure. The close result is
	 * ignored, so ok reflects only the copy.
	 */
	public static boolean gzipFile(File sourceFile, File outFile) {
		LOG.info("GZipping file %s to %s", sourceFile, outFile);

		InputStream in = null;
		GZIPOutputStream out = null;
		boolean ok = false;
		try {
			in = new FileInputStream(sourceFile);
			out = new GZIPOutputStream(new FileOutputStream(outFile));
			IoUtil.copyInputStreamToOutputStream(in, out, 8192);
			ok = true;
		} catch (Throwable t) {
			LOG.error(t, "Error gzipping file");
		} finally {
			if (!ok) {
				IoUtil.deleteFile(outFile);
			}
			IoUtil.close(in, out);
		}

		return ok;
	}

	/**
	 * The output goes in the same folder with the last suffix removed, so "a.txt.gz" becomes
	 * "a.txt".
	 */
	public static boolean ungzipFile(File gzipFile) {
		String name = gzipFile.getName();
		assert FileUtil.hasFileSuffix(name, "gz");
		String newName = stripFileSuffix(name);
		File ungzippedFile = new File(gzipFile.getParentFile(), newName);
		return FileUtil.ungzipFile(gzipFile, ungzippedFile);
	}

	/**
	 * Same pattern as gzipFile: failure logs, deletes the partial output and returns false, with
	 * the close result ignored.
	 */
	public static boolean ungzipFile(File gzipFile, File ungzippedFile) {
		LOG.info("Unpacking gzip file %s to %s", gzipFile, ungzippedFile);

		GZIPInputStream gzipInputStream = null;
		OutputStream out = null;
		boolean ok = false;

		try {
			gzipInputStream = new GZIPInputStream(new FileInputStream(gzipFile));
			out = new FileOutputStream(ungzippedFile);
			IoUtil.copyInputStreamToOutputStream(gzipInputStream, out, 8192);
			ok = true;
		} catch (Throwable t) {
			LOG.error(t, "Error ungzipping file");
		} finally {
			if (!ok) {
				IoUtil.deleteFile(ungzippedFile);
			}
			IoUtil.close(gzipInputStream, out);
		}

		return ok;
	}

	/**
	 * Also returns null when the parent exists as a path but not on disk.
	 */
	public static File getParentFile(File file) {
		File parent = file.getParentFile();
		if (parent == null || !parent.exists()) {
			return null;
		}
		return parent;
	}

	/**
	 * True not only for filesystem roots but also for single-segment relative names and for files
	 * whose parent directory is missing.
	 */
	public static boolean isRoot(File file) {
		return FileUtil.getParentFile(file) == null;
	}

	/**
	 * Uses the fixed prefix as the whole name, so a second call with the same prefix throws
	 * because mkdir fails on an existing directory. deleteOnExit removes the directory only if it
	 * is empty at exit.
	 */
	public static File createTempDir(String prefix, boolean deleteOnExit) {
		File dir = new File(java.lang.System.getProperty("java.io.tmpdir"));
		File tempDir = new File(dir, prefix);
		if (tempDir.mkdir()) {
			if (deleteOnExit) {
				tempDir.deleteOnExit();
			}
			return tempDir;
		}
		throw new IllegalStateException("Failed to create directory " + tempDir);
	}

	public static String sanitizeFilename(String filename) {
		return sanitizeFilename(filename, DEFAULT_REPLACEMENT_CHAR);
	}

	/**
	 * Every character outside letters, digits and _+.- is replaced, separators included, so "a/b
	 * c.txt" becomes "a_b_c.txt". "." and ".." turn into the replacement, but "..." stays as it
	 * is.
	 */
	public static String sanitizeFilename(String filename, String replacement) {
		String result = filename.replaceAll(UNSAFE_FILE_CHARS, replacement);
		if (result.equals("..") || result.equals(".")) {
			result = replacement;
		}
		return result;
	}

	// remove junk in the file path that will break the file system operations.
	public static String sanitizeFilepath(String path) {
		// remove any directory traversal injections
		path = path.replaceAll(UNSAFE_FILE_ESCAPE1, "");
		// Removes runs of ".." segments at the start, then at the end, then in the middle, keeping
		// one separator. For example "../../etc/passwd" becomes "etc/passwd", "a/../../b" becomes
		// "a/b", and "a\..\b" becomes "a\b" and then "a_b" in the final replacement.
		path = path.replaceAll(UNSAFE_FILE_ESCAPE2, "");
		path = path.replaceAll(UNSAFE_FILE_ESCAPE3, "$1");
		// replace any remaining unusual characters
		return path.replaceAll(UNSAFE_FILEPATH_CHARS, DEFAULT_REPLACEMENT_CHAR);
	}

	/**
	 * Like sanitizeFilename, but dots are replaced too, and "." or ".." get no special handling.
	 */
	public static String sanitizeDirName(String dirname, String replacement) {
		return dirname.replaceAll(UNSAFE_DIR_CHARS, replacement);
	}

	/**
	 * True for the empty string, since find() then has nothing to match.
	 */
	public static boolean areCharsDirNameSafe(String s) {
		return !UNSAFE_DIR_CHARS_PATTERN.matcher(s).find();
	}

	public static File file(String... path) {
		return file(null, path);
	}

	/**
	 * Each segment is appended to the previous result, starting from the first segment when f is
	 * null. No segments and a null f give null.
	 */
	public static File file(File f, String... path) {
		for (String p : path) {
			f = (f == null) ? new File(p) : new File(f, p);
		}
		return f;
	}

	/**
	 * "report.pdf" plus "_v2" gives "report_v2.pdf"; without a dot the appendage simply goes at
	 * the end.
	 */
	public static String appendToFilename(String basename, String appendage) {
		String suffix = FileUtil.getSuffix(basename, '.');
		return FileUtil.stripFileSuffix(basename) + appendage + (suffix != null ? "." + suffix : "");
	}

	/**
	 * Create a stub file containing a single '.' character at the specified
	 * location.
	 */
	public static void createStubFile(File file) throws IOException {
		// The stream replaces any existing content of the file.
		try (OutputStream stream = new java.io.FileOutputStream(file)) {
			stream.write('.');
		}
	}

	public static void moveDir(Path sourcePath, Path targetPath, final Log log) throws IOException {
		final List<Path> unableToDelete = new ArrayList<>();

		try {
			// An atomic rename that replaces the target; on success nothing else is needed.
			Files.move(sourcePath, targetPath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
			return;
		} catch (AtomicMoveNotSupportedException e) {
			if (log != null) {
				log.info("Atomic move unavailable. Trying non-atomically.");
			}
			try {
				Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
				return; // move succeeded, no need to do anything else
			} catch (IOException e1) {
				if (log != null) {
					log.info("Directory move failed. Trying again via tree walk.");
				}
			}
		} catch (IOException e) {
			if (log != null) {
				log.info("Directory move failed. Trying again via tree walk.");
			}
		}

		// Recreates each directory under the target, moves files one by one and deletes each
		// source directory after its contents. Failures are collected in unableToDelete instead of
		// stopping the walk.
		Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Relativizing the source root against itself gives an empty path, so the root
				// maps to targetPath itself.
				Path targetDir = targetPath.resolve(sourcePath.relativize(dir));
				if (!Files.exists(targetDir))
					Files.createDirectory(targetDir);

				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Path targetFile = targetPath.resolve(sourcePath.relativize(file));
				try {
					// A marker from an earlier failed move is not moved; instead it is deleted
					// from the source. If that delete fails, the outer catch records the marker.
					if (!StringUtil.areEqual(FileUtil.CANT_DELETE_FILENAME, file.getFileName().toString())) {
						try {
							Files.move(file, targetFile, StandardCopyOption.ATOMIC_MOVE,
									StandardCopyOption.REPLACE_EXISTING);
						} catch (IOException e) {
							try {
								// The copy fallback leaves the source file in place, so deleting
								// its directory later fails and records that directory.
								Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
							} catch (IOException e1) {
								unableToDelete.add(file);

								if (log != null) {
									log.error("Error while trying to move file %s", file.toString());
								}
							}
						}
					} else {
						Files.delete(file);
					}
				} catch (IOException e) {
					unableToDelete.add(file);

					if (log != null) {
						log.error("Error while trying to move file %s", file.toString());
					}
				}
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				try {
					// Also runs for sourcePath at the end of the walk, so a complete move already
					// removes the source root here.
					Files.delete(dir);
				} catch (IOException e) {
					unableToDelete.add(dir);
					if (log != null) {
						log.error("Error while trying to (re)move dir %s", dir.toString());
					}
				}

				return FileVisitResult.CONTINUE;
			}
		});

		if (unableToDelete.isEmpty()) {
			try {
				// deleteIfExists covers the usual case in which postVisitDirectory has already
				// removed the root.
				Files.deleteIfExists(sourcePath);
			} catch (IOException e) {
				unableToDelete.add(sourcePath);
				if (log != null) {
					log.error("Error while trying to (re)move dir %s", sourcePath.toString());
				}
			}
		}

		// The method returns normally after a partial move, so callers can only find out about
		// leftovers through this marker inside the source.
		if (!unableToDelete.isEmpty()) {
			File file = new File(sourcePath.toFile(), CANT_DELETE_FILENAME);

			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					throw new IOException(String.format("Error while trying to create check file '%s' in %s",
							CANT_DELETE_FILENAME, sourcePath.toString()), e);
				}
			}
		}
	}

	/**
	 * Returns the Content-Disposition header for a filename, including a safe
	 * fallback filename.
	 */
	public static String filenameAsCDAttachment(String filename) {
		// The plain filename parameter carries the sanitized ASCII name, while filename* carries
		// the full name encoded by StringUtil. For "résumé 1.pdf" the fallback is "r_sum__1.pdf".
		return "attachment; filename=\"" + sanitizeFilename(filename) + "\"; filename*=UTF-8''"
				+ StringUtil.encodeRfc5987(filename);
	}

	/**
	 * Returns a normalised version of a path, {@literal Null} safe. Similar to
	 * {@link Path#normalize()}.
	 */
	public static String normalise(String path) {
		// Commons IO returns null when ".." would climb above the root and also for a null input.
		return FilenameUtils.normalize(path);
	}

	/**
	 * Verifies that the given path value is valid around the path template. The
	 * path template is evaluated to its non-variable portion, and it is checked
	 * that the path value starts with that constant path portion. If either
	 * argument is empty the test is skipped.
	 *
	 * @param templatedPath
	 *            templated path
	 * @param pathValue
	 *            the path value to test
	 * @throws InvalidPathException
	 *             if the path is outside the subfolder of the path template.
	 */
	public static void verifyTemplatePathValid(String templatedPath, String pathValue) throws InvalidPathException {
		// An empty template or value skips the check entirely.
		if (StringUtil.isEmpty(templatedPath) || StringUtil.isEmpty(pathValue)) {
			return;
		}

		String folderPath = templatedPath;
		// Only the text before the first "${" is used as the folder. For "/data/${user}/out" the
		// folder is "/data/": "/data/alice/x" passes, while "/data/../etc" normalises to "/etc"
		// and is rejected.
		int templateIdx = templatedPath.indexOf("${");
		if (templateIdx != -1) {
			folderPath = templatedPath.substring(0, templateIdx);
		}
		folderPath = FileUtil.normalise(folderPath);
		String absolutePath = FileUtil.normalise(pathValue);
		// A plain string prefix comparison on the normalised forms; a null normalised value always
		// fails.
		if (absolutePath != null && absolutePath.startsWith(folderPath)) {
			// ok, in subfolder
			return;
		}
		throw new InvalidPathException(pathValue, String
				.format("Computed path %s is not a subfolder of %s. Unable to proceed.", pathValue, folderPath));
	}

	/**
	 * Resolves the fileName as a path inside the baseDirectory. Use this method
	 * every time when you are using a file name passed as a parameter as a part of
	 * a path.
	 *
	 * @param baseDirectory
	 *            the base directory the file is in
	 * @param fileName
	 *            the file name relative to the baseDirectory
	 * @return the path resolved against the baseDirectory
	 * @throws FileNameResolveException
	 *             if the resulting path isn't a sub path of baseDirectory
	 */
	public static Path safeResolveFileName(Path baseDirectory, String fileName) throws FileNameResolveException {
		if (StringUtil.isEmpty(fileName)) {
			throw new IllegalArgumentException("File name is null or empty.");
		}
		try {
			// The base directory has to be absolute and normalised to prevent
			// relative sub-path hacks like "../.." in the fileName from escaping it.
			Path normalisedBaseDirectory = baseDirectory.toAbsolutePath().normalize();
			// With base /srv/files, "a/../b.txt" resolves to /srv/files/b.txt, while "../x"
			// becomes /srv/x and is rejected. Path.startsWith compares whole name elements, so
			// /srv/files2 does not count as inside /srv/files.
			Path resolvedFile = normalisedBaseDirectory.resolve(fileName).normalize();
			// Check that the relative fileName doesn't contain things like ".." to escape the "normalisedBaseDirectory".
			if (!resolvedFile.startsWith(normalisedBaseDirectory)) {
				throw new FileNameResolveException(String.format("Invalid fileName path: '%s'", fileName));
			}
			return resolvedFile;
		} catch (InvalidPathException e) {
			throw new FileNameResolveException(String.format("Invalid fileName path: '%s'", fileName), e);
		}
	}

	/**
	 * Resolves the relativePath as a sub path of the {@code folder}, without
	 * following symbolic links unless they point inside the {@code folder}.
	 * <p/>
	 * Absolute paths and paths escaping the folder are rejected. The returned
	 * file is also checked to ensure that it isn't a symbolic link pointing
	 * outside of the folder.
	 */
	public static Path safeResolveRealFilePath(Path folder, String relativePath) throws FileNameResolveException {
		if (StringUtil.isEmpty(relativePath)) {
			throw new IllegalArgumentException("Relative path is null or empty.");
		}
		try {
			// toRealPath resolves symlinks and fails if the folder does not exist, which is then
			// wrapped below.
			Path root = folder.toRealPath();
			Path supplied = root.getFileSystem().getPath(relativePath);
			if (supplied.isAbsolute()) {
				throw new FileNameResolveException("Absolute paths are not allowed: " + relativePath);
			} else {
				Path candidate = root.resolve(supplied).normalize();
				// Rejects paths that normalise to the root itself, such as "." or "a/..".
				if (!candidate.startsWith(root) || candidate.equals(root)) {
					throw new FileNameResolveException("Path is outside the base folder: " + relativePath);
				} else {
					// Resolving the parent's real path follows symlinked directories, so a link
					// inside the folder that points outside is caught. A missing parent throws
					// NoSuchFileException, which is wrapped below.
					Path parent = candidate.getParent().toRealPath();
					if (parent.startsWith(root)) {
						Path target = parent.resolve(candidate.getFileName());
						try {
							// NOFOLLOW_LINKS checks whether the entry itself exists, counting
							// dangling links as present. A truly missing entry is returned
							// unresolved so it can be created.
							Files.readAttributes(target, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
						} catch (NoSuchFileException missing) {
							return target;
						}
						Path realTarget = target.toRealPath();
						// An existing entry must resolve inside the root and be a regular file, so
						// directories and links pointing outside are rejected.
						if (realTarget.startsWith(root) && Files.isRegularFile(realTarget)) {
							return realTarget;
						} else {
							throw new FileNameResolveException("Invalid target file: " + relativePath);
						}
					} else {
						throw new FileNameResolveException("Parent directory is outside the base folder: " + relativePath);
					}
				}
			}
		} catch (IOException | InvalidPathException | SecurityException ex) {
			// IO, path-syntax and permission failures all surface as FileNameResolveException with
			// the cause attached.
			throw new FileNameResolveException("Cannot safely resolve file path: " + relativePath, ex);
		}
	}

}
