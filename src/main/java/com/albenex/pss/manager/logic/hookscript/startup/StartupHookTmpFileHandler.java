/*
 * Writes a byte array to a new file in the default temporary directory and deletes such files,
 * logging rather than throwing when deletion fails.
 */
package com.albenex.pss.manager.logic.hookscript.startup;

import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Wrapper for {@link Files} temporary file operations
 */
public class StartupHookTmpFileHandler {

    private static final Log LOG = Log.makeLog();

    public Path writeBytesToTmpPath(byte[] bytes) throws IOException {
        // Write site secret to temporary file
        Path secretPath = Files.createTempFile(null, null);
        try {
            // If the write fails, the partly written file is removed before the exception is
            // rethrown, so the caller never receives a path.
            Files.write(secretPath, bytes);
            return secretPath;
        } catch (IOException e) {
            deleteFile(secretPath);
            throw e;
        }
    }

    public void deleteFile(Path path) {
        try {
            // Files.delete throws if the path no longer exists; that case is also only logged.
            Files.delete(path);
        } catch (IOException e) {
            LOG.error(e, "Error deleting temporary site secret file");
        }
    }

}
