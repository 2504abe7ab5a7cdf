package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file held under a (shared) lock; closing it releases the lock.
 */
public class LockedFileStoreFile extends FileStoreFile implements LockedFileStoreNode {

    protected FileLockHolder lockHolder;

    LockedFileStoreFile(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name);
        this.lockHolder = lockHolder;
    }

    public LockedFileStoreFileSlice slice(long offset, long length) {
        return new LockedFileStoreFileSlice(this, offset, length);
    }

    /**
     * The file as a local file for as long as the access is open.
     */
    public FileStoreTempAccess getTempAccess() throws IOException {
        return makeTempAccess(null);
    }

    /**
     * Like getTempAccess, but the access takes over this file's lock and releases it on close.
     */
    public FileStoreTempAccess getTempAccessTakingLock() throws IOException {
        FileLockHolder lock = lockHolder;
        lockHolder = null;
        try {
            return makeTempAccess(lock);
        } catch (IOException | RuntimeException e) {
            if (lock != null) {
                lock.close();
            }
            throw e;
        }
    }

    private FileStoreTempAccess makeTempAccess(FileLockHolder lock) throws IOException {
        File direct = getDirectAccessFile();
        if (direct != null) {
            return new FileStoreTempAccess(direct, false, lock);
        }
        File tmp = File.createTempFile("fs-", "-" + nameWithoutPath(), store.getTmpDir());
        try (InputStream in = read(); OutputStream out = new FileOutputStream(tmp)) {
            IoUtil.copyInputStreamToOutputStream(in, out, 64 * 1024);
        } catch (IOException | RuntimeException e) {
            IoUtil.deleteFile(tmp);
            throw e;
        }
        return new FileStoreTempAccess(tmp, true, lock);
    }

    /**
     * Copies the file to a local file.
     */
    public void copyTo(File target) throws IOException {
        try (InputStream in = read(); OutputStream out = new FileOutputStream(target)) {
            IoUtil.copyInputStreamToOutputStream(in, out, 64 * 1024);
        }
    }

    @Override
    public void deleteEventually() {
        store.delete(name, false, true, lockHolder);
        lockHolder = null;
    }

    @Override
    public void close() {
        if (lockHolder != null) {
            lockHolder.close();
            lockHolder = null;
        }
    }

    /** Opens a stream on length bytes from offset of this file. */
    public InputStream readSlice(long offset, long length) throws IOException {
        return read(offset, length);
    }
}
