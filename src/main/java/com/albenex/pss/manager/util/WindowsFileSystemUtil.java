package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File system facts on Windows.
 */
public class WindowsFileSystemUtil {

    /** The common application data folder (%ProgramData%). */
    public static String commonAppDataPath() throws IOException {
        String path = System.getenv("ProgramData");
        if (path == null || path.isEmpty()) {
            path = System.getenv("ALLUSERSPROFILE");
        }
        if (path == null || path.isEmpty()) {
            throw new IOException("Neither ProgramData nor ALLUSERSPROFILE is set");
        }
        return path;
    }

    /** The cluster size of the volume that holds the file or folder. */
    public static long getBytesPerCluster(File dir) throws IOException {
        return Files.getFileStore(dir.toPath()).getBlockSize();
    }

    /** The bytes free for this user on the volume that holds the file or folder. */
    public static long getFreeBytesAvailable(File dir) throws IOException {
        return Files.getFileStore(dir.toPath()).getUsableSpace();
    }
}
