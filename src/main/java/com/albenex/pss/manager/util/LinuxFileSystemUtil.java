package com.albenex.pss.manager.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File system facts on Linux and MacOS.
 */
public class LinuxFileSystemUtil {

    /** The block (fragment) size of the file system that holds the file or folder. */
    public static long getFragmentSize(File dir) throws IOException {
        return Files.getFileStore(dir.toPath()).getBlockSize();
    }
}
