package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.filestore.FileLockManager;

/**
 * A worker's file lock on the core (FILE_LOCK_REQ, FILE_LOCK_UPGRADE, FILE_LOCK_CLOSE). The
 * worker numbers its locks (lockId); a lock is on a file (file space and encoded path) or, when
 * entityId is set, on an entity.
 */
public class FileLockReqMsg extends GridMsgWithId {
    public long lockId;
    public long fileSpaceId;
    public String path;
    public Long entityId;
    public String entityClassName;
    public FileLockManager.LockType lockType;

    @Override
    public String toString() {
        return "FileLockReqMsg [lockId=" + lockId + ", fileSpaceId=" + fileSpaceId + ", path=" + path + ", entityId=" + entityId
                + ", entityClassName=" + entityClassName + ", lockType=" + lockType + "]";
    }
}
