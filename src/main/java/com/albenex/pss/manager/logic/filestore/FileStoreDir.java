package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A directory in a file space, accessed without a lock.
 */
public class FileStoreDir extends BaseFileStoreDir {

    public FileStoreDir(FileStoreController store, String name) {
        super(store, name == null ? "" : name);
    }

    public FileStoreFile file(String fileName) {
        return new FileStoreFile(store, nameWithSlash() + trimSeparators(fileName));
    }

    public FileStoreDir subdir(String subdirName) {
        return new FileStoreDir(store, nameWithSlash() + trimSeparators(subdirName));
    }

    public boolean exists() throws IOException {
        return store.exists(name);
    }

    /**
     * Visits every file below this directory, with names relative to the file space root.
     */
    public void walkTree(FileStoreFileVisitor<FileStoreFile> visitor) throws IOException {
        store.walkTree(this::file, name, true, null, visitor);
    }
}
