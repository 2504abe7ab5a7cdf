package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;

/**
 * A directory held under a (shared) lock. Files taken from it share the directory's lock, unless
 * the lock is handed to one of them with fileTakingLock or subdirTakingLock.
 */
public class LockedFileStoreDir extends BaseFileStoreDir implements LockedFileStoreNode {

    protected FileLockHolder lockHolder;

    LockedFileStoreDir(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name);
        this.lockHolder = lockHolder;
    }

    public LockedFileStoreFile file(String fileName) {
        return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), null);
    }

    /**
     * The file takes over this directory's lock; closing the file releases it.
     */
    public LockedFileStoreFile fileTakingLock(String fileName) {
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), lock);
    }

    public LockedFileStoreDir subdir(String subdirName) {
        return new LockedFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), null);
    }

    /**
     * The subdirectory takes over this directory's lock.
     */
    public LockedFileStoreDir subdirTakingLock(String subdirName) {
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        return new LockedFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), lock);
    }

    public boolean exists() throws IOException {
        return store.exists(name);
    }

    /**
     * Visits every file below this directory. The files are named from the file space root and
     * share this directory's lock.
     */
    public void walkTree(FileStoreFileVisitor<LockedFileStoreFile> visitor) throws IOException {
        store.walkTree(rel -> new LockedFileStoreFile(store, nameWithSlash() + rel, null), name, true, null, visitor);
    }

    @Override
    public void deleteEventually() {
        store.delete(name, true, true, lockHolder);
        lockHolder = null;
    }

    @Override
    public void close() {
        if (lockHolder != null) {
            lockHolder.close();
            lockHolder = null;
        }
    }
}
