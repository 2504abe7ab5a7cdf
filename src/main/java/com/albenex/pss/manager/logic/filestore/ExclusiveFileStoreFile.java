package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file held under an exclusive lock, which may be written, replaced or deleted.
 */
public class ExclusiveFileStoreFile extends LockedFileStoreFile implements ExclusiveFileStoreNode, com.albenex.pss.manager.logic.download.DownloadPipeOutputFile {

    static final String EXCLUSIVE_REF_PREFIX = "x";

    ExclusiveFileStoreFile(FileStoreController store, String name, FileLockHolder lockHolder) {
        super(store, name, lockHolder);
    }

    /**
     * Opens the file for writing, replacing any content.
     */
    public FileStoreOutputStream write() throws IOException {
        return new FileStoreOutputStream(store, name, store.writeOpen(name));
    }

    /**
     * Stores the local file as this file's content.
     */
    public FileSpaceFileSize copyFrom(File source) throws IOException {
        long length = store.writeFile(name, source);
        return FileSpaceFileSize.forLength(length, store.getBytesPerCluster());
    }

    /**
     * Stores the stream's content as this file's content.
     */
    public FileSpaceFileSize copyFrom(InputStream in) throws IOException {
        long length;
        try (FileStoreOutputStream out = write()) {
            length = IoUtil.copyInputStreamToOutputStream(in, out, 64 * 1024);
        }
        return FileSpaceFileSize.forLength(length, store.getBytesPerCluster());
    }

    /**
     * A local file to write the content to; it is stored in the file space when the access is
     * closed, unless the file space has direct local files.
     */
    public FileStoreTempWriteAccess getTempAccessForWrite() throws IOException {
        File direct = getDirectAccessFile();
        if (direct != null) {
            File parent = direct.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Cannot create directory " + parent);
            }
            return new FileStoreTempWriteAccess(this, direct, false);
        }
        File tmp = File.createTempFile("fsw-", "-" + nameWithoutPath(), store.getTmpDir());
        return new FileStoreTempWriteAccess(this, tmp, true);
    }

    /**
     * A reference through which another part of the server (a download pipe) writes this file
     * under the lock this holder already has; FileStoreFileRefResolver.resolveExclusive turns it
     * back into a node without locking again.
     */
    public String toExclusiveRef() {
        return EXCLUSIVE_REF_PREFIX + toRef();
    }

    @Override
    public void deleteNow() {
        store.delete(name, false, false, lockHolder);
        lockHolder = null;
    }

    /**
     * Exclusive access to a local file, outside any file space, with no lock.
     */
    public static ExclusiveFileStoreFile createLocal(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        return new ExclusiveFileStoreFile(FileStoreNodeUtil.makeServiceForLocal(dir, null), file.getName(), null);
    }

    /**
     * Deletes the file now, keeping the lock. Returns false when the deletion failed (the failure
     * is not thrown).
     */
    public boolean tryDelete() {
        return store.tryDelete(name, false) == null;
    }
}
