package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.monitor.FileSpaceWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Function;

/**
 * Runs one file space: builds its driver, validates it, tracks whether it is broken, and passes
 * every file operation to the driver, turning driver failures that mean a broken store into
 * FileStoreUnavailableException.
 */
public class FileStoreController {

	private static final Log LOG = Log.makeLog();

	/**
	 * What the controller needs from the code that owns it.
	 */
	public interface FileStoreControllerOwner {
		boolean useGridFs();

		/**
		 * Whether a missing file should trigger a check of the whole file space.
		 */
		boolean checkFileStoreOnFileNotFound();

		void addBrokenWarning(Warning w);

		void clearBrokenWarning(Warning w);

		/**
		 * Called when a file space that was working becomes broken.
		 */
		void notifyServiceBroken();

		FileStoreDriverFactory getFactory();

		PssHibernateThreadContext getContext();

		/**
		 * Brings the layout of an old file space up to date; returns true when it did so.
		 */
		boolean upgradeFileSpace(FileSpace toUpgrade) throws IOException;

		File getTmpDir() throws IOException;

		boolean shouldValidateDriver();

		/**
		 * Told when a deletion failed and was left for the pending deletion clean-up.
		 */
		default void deletionDeferred(FileStoreController controller, String path, boolean isDirectory) {
		}
	}

	private static final int DEFAULT_WRITE_BUFFER_SIZE = 64 * 1024;

	private final FileStoreControllerOwner owner;
	private final int basestationId;
	private FileSpace fileSpace;
	private FileStoreDriver driver;
	private ValidationResult lastValidationResult;
	private volatile boolean broken = true;
	/**
	 * Set when a file space that passed its checks later fails; a file space that never worked
	 * is broken but not unexpectedly so.
	 */
	private volatile boolean unexpectedlyBroken;
	private FileSpaceWarning brokenWarning;

	public FileStoreController(FileStoreControllerOwner owner, int basestationId) {
		this.owner = owner;
		this.basestationId = basestationId;
	}

	public synchronized void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	public synchronized FileSpace getFileSpace() {
		return fileSpace;
	}

	public long getFileSpaceId() {
		FileSpace fs = getFileSpace();
		return (fs == null || fs.getId() == null) ? 0 : fs.getId();
	}

	public synchronized ValidationResult getLastValidationResult() {
		return lastValidationResult;
	}

	public boolean isBroken() {
		return broken;
	}

	public boolean isUnexpectedlyBroken() {
		return unexpectedlyBroken;
	}

	/**
	 * (Re)creates the driver when needed and validates it. Returns the result, which is also kept
	 * as the last validation result.
	 */
	public synchronized ValidationResult check(boolean cleanupTestFiles) {
		ValidationResult result;
		try {
			if (driver == null) {
				FileStoreDriverSettings settings = new FileStoreDriverSettings(fileSpace, DEFAULT_WRITE_BUFFER_SIZE, owner.useGridFs());
				FileStoreDriver newDriver = owner.getFactory().createDriver(settings, this::asyncWriteError);
				try {
					newDriver.init();
				} catch (IOException e) {
					newDriver.close();
					newDriver.dispose();
					throw e;
				}
				driver = newDriver;
			}
			if (owner.shouldValidateDriver()) {
				result = FileStoreValidator.validateDriver(driver, basestationId, true, true, cleanupTestFiles);
				if (result.isSuccess() && fileSpace != null && owner.upgradeFileSpace(fileSpace)) {
					LOG.info("File space %s upgraded", fileSpace);
				}
			} else {
				result = ValidationResult.success();
			}
		} catch (IOException e) {
			LOG.error(e, "Cannot start driver for file space %s", fileSpace);
			result = new ValidationResult(ValidationResult.Result.ERR_CANNOT_START_DRIVER, e.getMessage());
		}
		setValidationResult(result);
		return result;
	}

	private void setValidationResult(ValidationResult result) {
		lastValidationResult = result;
		if (result.isSuccess()) {
			broken = false;
			unexpectedlyBroken = false;
			if (brokenWarning != null) {
				owner.clearBrokenWarning(brokenWarning);
				brokenWarning = null;
			}
		} else {
			LOG.warn("File space %s failed its check: %s", fileSpace, result);
			boolean wasWorking = !broken;
			broken = true;
			if (fileSpace != null) {
				brokenWarning = new FileSpaceWarning(fileSpace, result);
				owner.addBrokenWarning(brokenWarning);
			}
			if (wasWorking) {
				unexpectedlyBroken = true;
				owner.notifyServiceBroken();
			}
		}
	}

	/**
	 * Marks a working file space broken after a driver failure.
	 */
	synchronized void markBroken(String reason) {
		if (!broken) {
			setValidationResult(new ValidationResult(ValidationResult.Result.ERR_ACCESSING, reason));
		}
	}

	private void asyncWriteError(FileStoreDriver source, IOException error, String name) {
		LOG.error(error, "Asynchronous write error on %s in file space %s", name, fileSpace);
		handleException(error);
	}

	public void checkAvailable() throws FileStoreUnavailableException {
		if (broken || driver == null) {
			throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN,
					"File space " + (fileSpace == null ? "?" : fileSpace.getName()) + " is unavailable");
		}
	}

	/**
	 * The driver, once the file space is known to be available.
	 */
	public FileStoreDriver getDriver() throws FileStoreUnavailableException {
		checkAvailable();
		return driver;
	}

	/**
	 * Turns a driver failure into the exception the caller sees. A missing file stays a
	 * FileNotFoundException; a broken store marks the file space broken.
	 */
	IOException handleException(IOException e) {
		if (e instanceof FileStoreUnavailableException || e instanceof FileStoreLockException) {
			return e;
		}
		ErrorMeaning meaning = driver == null ? ErrorMeaning.FS_BROKEN : driver.getExceptionMeaning(e);
		switch (meaning) {
		case NO_SUCH_FILE:
			if (owner.checkFileStoreOnFileNotFound()) {
				check(false);
				if (broken) {
					return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, e.getMessage(), e);
				}
			}
			return e instanceof FileNotFoundException ? e : (IOException) new FileNotFoundException(e.getMessage()).initCause(e);
		case CANT_DELETE:
			return e;
		case FS_BROKEN:
		default:
			markBroken(e.getMessage());
			return new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, e.getMessage(), e);
		}
	}

	public boolean exists(String name) throws IOException {
		try {
			return getDriver().fileExists(name);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public long getLength(String name) throws IOException {
		try {
			return getDriver().getLength(name);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public long getBytesPerCluster() throws IOException {
		try {
			return getDriver().getBytesPerCluster();
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public InputStream read(String name, long offset, Long length) throws IOException {
		try {
			return getDriver().read(name, offset, length, false);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public MediaServerStream readMedia(String name) throws IOException {
		try {
			return getDriver().readMedia(name);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public OutputStream writeOpen(String name) throws IOException {
		try {
			return getDriver().writeOpen(name, false);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public long writeFile(String name, File source) throws IOException {
		try {
			return getDriver().writeFile(name, source);
		} catch (SourceNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public File getDirectAccessFile(String name) throws IOException {
		try {
			return getDriver().getDirectAccessFile(name);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	public boolean fileCopyVerificationRequired() throws FileStoreUnavailableException {
		return getDriver().fileCopyVerificationRequired();
	}

	public File getTmpDir() throws IOException {
		return owner.getTmpDir();
	}

	public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean includeSubDirectories, String fileNamePrefix, FileStoreFileVisitor<T> visitor) throws IOException {
		try {
			getDriver().walkTree(createFile, rootName, includeSubDirectories, fileNamePrefix, visitor);
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	/**
	 * Deletes name. With deferIfFailed, a failure is logged and left for the pending deletion
	 * clean-up instead of being thrown.
	 */
	public void delete(String name, boolean isDirectory, boolean deferIfFailed, FileLockHolder lockHolder) {
		IOException error = tryDelete(name, isDirectory);
		if (error != null) {
			if (deferIfFailed) {
				LOG.warn("Deferring deletion of %s in file space %s: %s", name, fileSpace, error.getMessage());
				owner.deletionDeferred(this, name, isDirectory);
			} else {
				LOG.error(error, "Failed to delete %s in file space %s", name, fileSpace);
			}
		}
		if (lockHolder != null) {
			lockHolder.close();
		}
	}

	/**
	 * @return null when the deletion succeeded, else the failure
	 */
	public IOException tryDelete(String name, boolean isDirectory) {
		try {
			getDriver().delete(name, isDirectory);
			return null;
		} catch (IOException e) {
			return handleException(e);
		}
	}

	public void cleanupEmptyDirectories() throws IOException {
		try {
			getDriver().cleanupEmptyDirectories();
		} catch (IOException e) {
			throw handleException(e);
		}
	}

	/**
	 * Releases the driver; a later check builds a new one.
	 */
	public synchronized void dispose() {
		if (driver != null) {
			driver.close();
			driver.dispose();
			driver = null;
		}
		broken = true;
	}

	@Override
	public String toString() {
		FileSpace fs = fileSpace;
		return fs == null ? "(no file space)" : (fs.getName() + ":" + fs.getPath());
	}
}
