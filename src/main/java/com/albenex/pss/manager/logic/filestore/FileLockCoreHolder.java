/*
 * Records the file lock and entity lock taken through a shared FileLockManager, and gives them
 * back when the holder is closed through the onClosed hook of AbstractFileLockHolder. lockFile and
 * lockEntity each ask the manager for a lock. On success they store the key parts needed later to
 * unlock it. On failure they throw FileStoreLockException and store nothing. Upgrading to
 * exclusive applies only when a file lock is held.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.filestore.FileLockManager.LockType;

/**
 * Lock convenience for inside Logic impl.
 * 
 */
public class FileLockCoreHolder extends AbstractFileLockHolder {

    private final FileLockManager lockManager;

    private long fileSpaceId;

    private String path;

    /**
     * -1 means no entity lock is held; onClosed checks for it before releasing.
     */
    private long entityId = -1;

    private String entityClassName;

    /**
     * Set only after a successful lockFile; onClosed and onUpgradeToExclusive release or upgrade
     * the file lock only when it is true.
     */
    private boolean fileLock;

    public FileLockCoreHolder(final FileLockManager lockManager) {
        this.lockManager = lockManager;
    }

    @Override
    protected void onClosed() {
        // The file lock is released before the entity lock. The entity id goes back to -1 after
        // its release, so a later close skips the entity unlock.
        if (fileLock) {
            lockManager.unlockFile(fileSpaceId, path);
            path = null;
        }

        if (entityId != -1) {
            lockManager.unlockEntity(entityId, entityClassName);
            entityId = -1;
        }
    }

    /**
     * Sets the file space and path reported by this holder; the held lock itself is not changed.
     */
    public void setFileSpaceAndPath(final long fileSpaceId, final String encodedPath) {
        this.fileSpaceId = fileSpaceId;
        this.path = encodedPath;
    }

    @Override
    public long getFileSpaceId() {
        return fileSpaceId;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void lockEntity(final long entityId, final LockType lockType, final String entityClassName) throws FileStoreLockException {
        final FileLockResult result = lockManager.tryEntityLock(entityId, lockType, entityClassName);
        // When the lock fails, entityId and entityClassName keep their previous values. The
        // exception carries the holder's current path, not the entity.
        if (!result.success()) {
            throw new FileStoreLockException(path, lockType, result.failureCause());
        } else {
            this.entityId = entityId;
            this.entityClassName = entityClassName;
        }
    }

    /**
     * Fills in the same fields that setFileSpaceAndPath writes, so getPath and getFileSpaceId then
     * report the locked file.
     */
    public void lockFile(final long fileSpaceId, final String encodedPath, final LockType lockType) throws FileStoreLockException {
        final FileLockResult result = lockManager.tryFileLock(fileSpaceId, encodedPath, lockType);
        if (!result.success()) {
            throw new FileStoreLockException(encodedPath, lockType, result.failureCause());
        } else {
            this.fileSpaceId = fileSpaceId;
            this.path = encodedPath;
            this.fileLock = true;
        }
    }

    @Override
    protected void onUpgradeToExclusive() throws FileStoreLockException {
        if (fileLock) {
            // The manager allows this only when it records a single holder for the key. CREATE is
            // the type that debugEnumLocks reports as exclusive. With no file lock held, the
            // upgrade succeeds without doing anything.
            if (!lockManager.tryUpgradeFileLock(fileSpaceId, path, LockType.CREATE)) {
                throw new FileStoreLockException(path, LockType.CREATE);
            }
        }
    }

}
