package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Checks that a driver's root is a usable file space: the root exists, the marker file names this
 * server, and files can be written, read back and deleted.
 */
public class FileStoreValidator {

	private static final Log LOG = Log.makeLog();

	/**
	 * Basestation id that accepts a marker written by any server.
	 */
	public static final int ANY_BASESTATION = 0;

	public static final String MARKER_FILE = "_PSS_filesystem";

	static final String MARKER_PREFIX = "pss-filespace ";

	/**
	 * Prefix of the files written by the write test; leftovers are removed on startup.
	 */
	public static final String TEST_FILE_PREFIX = "_pss_test_";

	/**
	 * @param basestationId the server's random id, or ANY_BASESTATION
	 * @param createIfMissing create the root and the marker when they are absent
	 * @param testWrite write, read back and delete a test file
	 * @param cleanupTestFiles remove test files left by earlier runs
	 */
	public static ValidationResult validateDriver(FileStoreDriver driver, int basestationId, boolean createIfMissing, boolean testWrite, boolean cleanupTestFiles) {
		try {
			driver.checkRootExists(createIfMissing);
		} catch (FileStoreValidationException e) {
			return e.toValidationResult();
		}

		try {
			if (!driver.fileExists(MARKER_FILE)) {
				if (!createIfMissing) {
					return new ValidationResult(ValidationResult.Result.ERR_NO_MARKER, "No file space marker in " + driver);
				}
				try {
					driver.writeTextFile(MARKER_FILE, MARKER_PREFIX + basestationId, false);
				} catch (IOException e) {
					return new ValidationResult(ValidationResult.Result.ERR_CANNOT_CREATE_MARKER, "Cannot create file space marker in " + driver + ": " + e.getMessage());
				}
			} else {
				ValidationResult markerResult = checkMarker(driver, basestationId);
				if (!markerResult.isSuccess()) {
					return markerResult;
				}
			}
		} catch (IOException e) {
			return new ValidationResult(ValidationResult.Result.ERR_ACCESSING, "Cannot access " + driver + ": " + e.getMessage());
		}

		if (cleanupTestFiles) {
			try {
				driver.walkTree(name -> new FileStoreFile(null, name), "", false, TEST_FILE_PREFIX, file -> {
					try {
						driver.delete(file.name, false);
					} catch (IOException e) {
						LOG.warn("Cannot delete old test file %s in %s: %s", file.name, driver, e.getMessage());
					}
					return true;
				});
			} catch (IOException e) {
				return new ValidationResult(ValidationResult.Result.ERR_CANNOT_CLEANUP, "Cannot clean up test files in " + driver + ": " + e.getMessage());
			}
		}

		if (testWrite) {
			String testName = TEST_FILE_PREFIX + UUID.randomUUID();
			String content = "test " + testName;
			try {
				driver.writeTextFile(testName, content, false);
			} catch (IOException e) {
				return new ValidationResult(ValidationResult.Result.ERR_CANNOT_WRITE, "Cannot write to " + driver + ": " + e.getMessage());
			}
			try (InputStream in = driver.read(testName, 0, null, false)) {
				String back = IoUtil.readUtf8InputStream(in);
				if (!content.equals(back)) {
					return new ValidationResult(ValidationResult.Result.ERR_ACCESSING, "Test file read back from " + driver + " does not match what was written");
				}
			} catch (IOException e) {
				return new ValidationResult(ValidationResult.Result.ERR_ACCESSING, "Cannot read from " + driver + ": " + e.getMessage());
			}
			try {
				driver.delete(testName, false);
			} catch (IOException e) {
				return new ValidationResult(ValidationResult.Result.ERR_CANNOT_DELETE, "Cannot delete from " + driver + ": " + e.getMessage());
			}
		}
		return ValidationResult.success();
	}

	/**
	 * A marker that does not read back as text in the expected form means the driver decrypts
	 * with a different key than the one it was written with.
	 */
	private static ValidationResult checkMarker(FileStoreDriver driver, int basestationId) throws IOException {
		String marker;
		try (InputStream in = driver.read(MARKER_FILE, 0, null, false)) {
			marker = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		if (!marker.startsWith(MARKER_PREFIX)) {
			// markers written before the content was defined are empty
			if (marker.isEmpty()) {
				return ValidationResult.success();
			}
			return new ValidationResult(ValidationResult.Result.ERR_WRONG_KEY, "The file space marker in " + driver + " cannot be read with this key");
		}
		int owner;
		try {
			owner = Integer.parseInt(marker.substring(MARKER_PREFIX.length()).trim());
		} catch (NumberFormatException e) {
			return new ValidationResult(ValidationResult.Result.ERR_WRONG_KEY, "The file space marker in " + driver + " cannot be read with this key");
		}
		if (basestationId != ANY_BASESTATION && owner != ANY_BASESTATION && owner != basestationId) {
			return new ValidationResult(ValidationResult.Result.ERR_MARKER_BELONGS_TO_ANOTHER_BASESTATION, "The file space in " + driver + " belongs to another server");
		}
		return ValidationResult.success();
	}
}
