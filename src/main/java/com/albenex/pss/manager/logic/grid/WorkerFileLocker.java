package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.filestore.AbstractFileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileLockHolder;
import com.albenex.pss.manager.logic.filestore.FileLockManager;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;

import java.util.concurrent.atomic.AtomicLong;

/**
 * On a worker, takes file and entity locks on the core (the core's FileLockManager guards the
 * shared file spaces): each lock is a holder that the core keeps until the worker closes it.
 */
public class WorkerFileLocker extends BaseBlockingWorkerHelper<FileLockRespMsg> {

    private final GridWorkerWebSocket socket;
    private final AtomicLong nextLockId = new AtomicLong(1);

    public WorkerFileLocker(GridWorkerWebSocket clientSocket) {
        super(clientSocket);
        this.socket = clientSocket;
    }

    /** Locks a file (encoded path) of a file space on the core. */
    public FileLockHolder lockFile(long fileSpaceId, String encodedPath, FileLockManager.LockType lockType) throws FileStoreLockException {
        FileLockReqMsg req = new FileLockReqMsg();
        req.fileSpaceId = fileSpaceId;
        req.path = encodedPath;
        req.lockType = lockType;
        return lock(req, encodedPath);
    }

    /** Locks an entity on the core. */
    public FileLockHolder lockEntity(long entityId, FileLockManager.LockType lockType, String entityClassName) throws FileStoreLockException {
        FileLockReqMsg req = new FileLockReqMsg();
        req.entityId = entityId;
        req.entityClassName = entityClassName;
        req.lockType = lockType;
        return lock(req, entityClassName + ":" + entityId);
    }

    private FileLockHolder lock(FileLockReqMsg req, String description) throws FileStoreLockException {
        req.lockId = nextLockId.getAndIncrement();
        FileLockRespMsg resp = request(GridMessageType.FILE_LOCK_REQ, req, description);
        if (!resp.success) {
            throw new FileStoreLockException("Lock on " + description + " refused by core: " + resp.failure);
        }
        return new Holder(req);
    }

    private FileLockRespMsg request(GridMessageType type, FileLockReqMsg req, String description) throws FileStoreLockException {
        try {
            return sendAndWaitForResponse(type, req);
        } catch (BlockingRequestInterrupted e) {
            if (type == GridMessageType.FILE_LOCK_REQ) {
                // the core may still grant this lock, and no holder will exist to close it
                socket.sendJson(GridMessageType.FILE_LOCK_CLOSE, req);
            }
            throw new FileStoreLockException("Interrupted while locking " + description);
        }
    }

    /** A lock held on the core; closing it tells the core to release it. */
    private class Holder extends AbstractFileLockHolder {
        private final FileLockReqMsg lock;

        Holder(FileLockReqMsg lock) {
            this.lock = lock;
        }

        @Override
        public long getFileSpaceId() {
            return lock.fileSpaceId;
        }

        @Override
        public String getPath() {
            return lock.path;
        }

        @Override
        protected void onClosed() {
            socket.sendJson(GridMessageType.FILE_LOCK_CLOSE, lock);
        }

        @Override
        protected void onUpgradeToExclusive() throws FileStoreLockException {
            FileLockRespMsg resp = request(GridMessageType.FILE_LOCK_UPGRADE, lock, String.valueOf(lock.path));
            if (!resp.success) {
                throw new FileStoreLockException("Upgrade of lock on " + lock.path + " refused by core: " + resp.failure);
            }
        }
    }
}
