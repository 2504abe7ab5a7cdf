/*
 * Holds the file-store locks taken through a FileLockManager for one holder: at most one file lock
 * (file space plus path) and one entity lock, released together when the holder closes. lockFile
 * and lockEntity ask the manager first and throw FileStoreLockException on refusal, recording the
 * lock only after it succeeds, so onClosed and onUpgradeToExclusive act only on locks that were
 * really granted.
 */
package com.albenex.pss.manager.logic.filestore;

public class FileLockMasterHolder extends AbstractFileLockHolder
{
    private final FileLockManager lockManager;
    private long fileSpaceId;
    private String path;
    private boolean fileLock;
    /**
     * -1 marks that no entity lock is held; onClosed tests against it and puts it back after
     * unlocking.
     */
    private long entityId = -1;
    private String entityClassName;

    public FileLockMasterHolder(FileLockManager lockManager)
    {
        this.lockManager = lockManager;
    }

    @Override
    protected void onClosed()
    {
        if (fileLock)
        {
            lockManager.unlockFile(fileSpaceId, path);
            path = null;
        }

        if (entityId != -1)
        {
            lockManager.unlockEntity(entityId, entityClassName);
            entityId = -1;
        }
    }

    /**
     * Records a location without taking a lock; fileLock is left as it was, so closing releases
     * nothing for this path unless lockFile also succeeded.
     */
    public void setFileSpaceAndPath(long fileSpaceId, String path)
    {
        this.fileSpaceId = fileSpaceId;
        this.path = path;
    }

    @Override
    public long getFileSpaceId()
    {
        return fileSpaceId;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    public void lockEntity(long entityId, FileLockManager.LockType lockType, String entityClassName) throws FileStoreLockException
    {
        // Exception if we cannot obtain the lock

        if (!lockManager.tryEntityLock(entityId, lockType, entityClassName).success())
            throw new FileStoreLockException(path, lockType);

        this.entityId = entityId;
        this.entityClassName = entityClassName;
    }

    public void lockFile(long fileSpaceId, String path, FileLockManager.LockType lockType) throws FileStoreLockException
    {
        // Exception if we cannot obtain the lock

        if (!lockManager.tryFileLock(fileSpaceId, path, lockType).success())
            throw new FileStoreLockException(path, lockType);

        this.fileSpaceId = fileSpaceId;
        this.path = path;

        fileLock = true;
    }

    /**
     * Only the file lock is upgraded, to CREATE; an entity lock keeps its current type, and with
     * no file lock this does nothing.
     */
    @Override
    protected void onUpgradeToExclusive() throws FileStoreLockException
    {
        if (fileLock)
        {
            if (!lockManager.tryUpgradeFileLock(fileSpaceId, path, FileLockManager.LockType.CREATE))
                throw new FileStoreLockException(path, FileLockManager.LockType.CREATE);
        }
    }
}
