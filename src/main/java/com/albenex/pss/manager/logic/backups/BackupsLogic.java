/*
 * Manages a single background backup thread and the database bookkeeping for each backup file. The
 * synchronized methods startBackupThreadIfRequired and shutdown create and stop the thread held in
 * one field. requestEarlyBackup and getBackupThreadStatus read that field without locking, through
 * a local copy. A backup file is first saved with a size reservation, then completed with its real
 * size, and finally deleted with its reservation released. Each of these steps opens its own outer
 * context and commits only after all its work.
 */
package com.albenex.pss.manager.logic.backups;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.BackupThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;

public class BackupsLogic extends BaseLogic {
    /**
     * Null until the thread is started, and null again after shutdown; it is set and cleared only
     * inside synchronized methods.
     */
    private BackupThread backupThread;

    public BackupsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Clearing the field after stopping lets a later startBackupThreadIfRequired create a fresh
     * thread.
     */
    public synchronized void shutdown() {
        if (backupThread != null) {
            backupThread.shutdown();
            backupThread = null;
        }
    }

    public synchronized void startBackupThreadIfRequired(boolean usingExternalDatabase, EcmsDatabaseNameProvider ecmsDatabaseNameProvider) {
        // A thread starts only on a db-core node, only with a local database, and only if none is
        // running, so repeated calls never start a second one.
        if (logic.gridLogic().isDbCore() && !usingExternalDatabase && backupThread == null) {
            backupThread = BackupThread.create(logic, listeners, ecmsDatabaseNameProvider);
            backupThread.start();
        }
    }

    public void saveAndReserveSpaceForBackup(BackupFile bf) throws FileStoreUnavailableException, FilesystemFull {
        logic.checkNotFrozen();

        try (PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            BackupFile lastBackup = ctxt.db.backupFiles.getMostRecentBackup(bf.getBackupFileType());

            final long defaultEstimate;
            long estimatedSize;
            if (lastBackup != null && lastBackup.getSize() != null) {
                // The estimate is the last recorded size of the same backup type plus 5%,
                // truncated to long; for example, 20000 gives 21000.
                estimatedSize = (long)(lastBackup.getSize() * 1.05); // add a little headroom
            } else {
                // With no earlier backup of this type, or one with no size, a fixed default is
                // used: 50000 for both Postgres database types and 1000 for every other type.
                switch (bf.getBackupFileType()) {
                    case POSTGRES_DATABASE, ECMS_POSTGRES_DATABASE:
                        defaultEstimate = 50000;
                        break;
                    default:
                        defaultEstimate = 1000;
                        break;
                }

                estimatedSize = defaultEstimate;
            }

            // The row is saved before space is reserved against it, and both changes are committed
            // together.
            ctxt.db.backupFiles.save(bf);
            logic.reservationHelper().doReserveSpace(ctxt, bf, estimatedSize, false, null);
            ctxt.commit();
        }
    }

    public void completedBackup(BackupFile backupFile, long size) {
        try (PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            // Re-reads the row under a lock, then replaces the estimated reservation with the
            // actual size before flagging the file complete.
            backupFile = ctxt.db.backupFiles.getLocked(backupFile);
            logic.reservationHelper().doUpdateFileSpaceObjectSize(ctxt, backupFile, size);
            backupFile.setComplete(true);
            ctxt.commit();
        }
    }

    public void deleteBackup(BackupFile backupFile) throws FileStoreLockException {
        try (PssHibernateThreadContext ctxt = this.getOuterContext(true)) {
            backupFile = ctxt.db.backupFiles.getLocked(backupFile);

            // Only a file with a file space has stored data; its deletion is scheduled while the
            // locked store handle is held.
            if (backupFile.getFileSpace() != null) {
                try (LockedFileStoreFile fsf = logic.fileStorageLogic().getLockedStoreFile(backupFile, true)) {
                    fsf.deleteEventually();
                }
            }

            logic.reservationHelper().doUnreserveSpace(ctxt, backupFile, true);
            ctxt.db.backupFiles.delete(backupFile);
            ctxt.commit();
        }
    }

    public void requestEarlyBackup() {
        // Reads the field once, so a concurrent shutdown cannot null it between the check and the
        // call.
        BackupThread backupThread = this.backupThread;
        if (backupThread != null) {
            backupThread.requestEarlyBackup();
        }
    }

    public BackupStatusAdto getBackupThreadStatus() {
        BackupThread backupThread = this.backupThread;

        // Returns null when no thread runs, for example on a node that is not db core or one using
        // an external database.
        if (backupThread == null) {
            return null;
        } else {
            return backupThread.getStatus();
        }
    }
}
