/*
 * Represents a file store directory that can hand out child files and subdirectories and delete
 * itself, optionally carrying a lock holder. A child's path is this node's name with a slash,
 * followed by the trimmed child name. Subdirectories inherit the lock holder, while plain files
 * get none.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.File;
import java.io.IOException;

public class ExclusiveFileStoreDir extends LockedFileStoreDir implements ExclusiveFileStoreNode {

    ExclusiveFileStoreDir(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name, lockHolder);
    }

    @Override
    public ExclusiveFileStoreFile file(String fileName) {
        return new ExclusiveFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), null);
    }

    public ExclusiveFileStoreFile fileAtPath(FileStoreFile f) {
        if (f == null || f.name == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        return new ExclusiveFileStoreFile(store, f.name, null);
    }

    @Override
    public LockedFileStoreFile fileTakingLock(String fileName) {
        // Hands the lock over to the new file and clears it here, so later subdir and deleteNow
        // calls on this directory pass a null holder.
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        return new LockedFileStoreFile(store, nameWithSlash() + trimSeparators(fileName), lock);
    }

    @Override
    public ExclusiveFileStoreDir subdir(String subdirName) {
        return new ExclusiveFileStoreDir(store, nameWithSlash() + trimSeparators(subdirName), lockHolder);
    }

    @Override
    public void deleteNow() {
        this.store.delete(this.name, true, false, this.lockHolder);
    }

    public boolean tryDelete() {
        // Returns true only when the store's tryDelete returns null.
        return this.store.tryDelete(this.name, true) == null;
    }

    /**
     * The bytes a file of the given length takes in this directory's store, rounded up to whole
     * clusters.
     */
    public long getSpaceConsumedByFile(long length) {
        long cluster;
        try {
            cluster = store.getBytesPerCluster();
        } catch (IOException e) {
            cluster = 1;
        }
        return FileSpaceFileSize.forLength(length, cluster).getSizeOnDisk();
    }

    public static ExclusiveFileStoreDir createLocal(File root) {
        // A root node has an empty name and no lock holder.
        return new ExclusiveFileStoreDir(FileStoreNodeUtil.makeServiceForLocal(root, null), "", null);
    }

    public static ExclusiveFileStoreDir createForDriver(FileStoreDriver driver) {
        return new ExclusiveFileStoreDir(FileStoreNodeUtil.makeServiceForDriver(driver, null), "", null);
    }

}
