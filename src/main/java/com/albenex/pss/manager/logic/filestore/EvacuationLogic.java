package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Empties file spaces that are marked for evacuation or have been deleted: footage and evacuated
 * file spaces have their objects moved to the other file spaces of the category, deleted file
 * spaces of other categories have their objects deleted. Also queues single file moves asked
 * for through the API. All the work runs as background tasks on the deletion thread.
 */
public class EvacuationLogic {

    private static final Log LOG = Log.makeLog();

    /**
     * Objects handled per purge call, so the deletion thread can do other work in between.
     */
    private static final int OBJECTS_PER_PURGE = 10;

    /**
     * Delay before an evacuation stopped by a file space problem is tried again.
     */
    private static final int RETRY_MINUTES = 5;

    private final Logic logic;
    private final DeletionThread deletionThread;
    private final FileRelocator relocator;
    private final FileMoveBackgroundTask fileMoveTask;
    private final Set<Long> running = new HashSet<>();

    public EvacuationLogic(Logic logic, DeletionThread deletionThread) {
        this.logic = logic;
        this.deletionThread = deletionThread;
        this.relocator = new FileRelocator(logic);
        this.relocator.cleanupPreviousRelocation();
        this.fileMoveTask = new FileMoveBackgroundTask(logic, deletionThread, relocator);
    }

    /**
     * Starts a task for every file space that needs emptying and has none running.
     */
    public void checkForAndStartEvacuations() {
        List<FileSpace> fileSpaces;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            fileSpaces = ctxt.db.fileSpaces.findAll();
        }
        for (FileSpace fs : fileSpaces) {
            if (!fs.isEvacuate() && !fs.isDeleted()) {
                continue;
            }
            synchronized (running) {
                if (running.contains(fs.getId())) {
                    continue;
                }
                if (logic.getUsedOrReservedBytes(fs) == 0) {
                    continue;
                }
                running.add(fs.getId());
            }
            if (fs.isDeleted() && fs.getCategory() != Filesystem.FileSpaceCategory.FOOTAGE && !fs.isEvacuate()) {
                LOG.info("Deleting the contents of deleted file space %s:%s", fs.getCategory(), fs.getPath());
                deletionThread.addBackgroundTask(new FileSpaceDeletionBackgroundTask(logic, fs, AuditSession.SYSTEM));
            } else {
                LOG.info("Evacuating file space %s:%s", fs.getCategory(), fs.getPath());
                deletionThread.addBackgroundTask(new EvacuationTask(fs));
            }
        }
    }

    /**
     * Called by the deletion task of a deleted file space when it has gone through every object.
     */
    public void fileSpaceDeletionBackgroundTaskComplete(FileSpace fs, AuditSession as, boolean everythingDeleted) {
        synchronized (running) {
            running.remove(fs.getId());
        }
        if (everythingDeleted) {
            LOG.info("Contents of deleted file space %s:%s deleted", fs.getCategory(), fs.getPath());
        } else {
            LOG.warn("Some objects in deleted file space %s:%s could not be deleted; will retry", fs.getCategory(), fs.getPath());
            logic.scheduleLongTask(this::checkForAndStartEvacuations, RETRY_MINUTES, TimeUnit.MINUTES);
        }
    }

    /**
     * Queues a move of one video file to another file space.
     */
    public void moveFileToFileSpace(FileSpaceObject file, FileSpace destFileSpace, AuditSession as) throws FileMoveBackgroundTask.QueueFullException {
        FileSpace src = file.getFileSpace();
        if (src == null) {
            return;
        }
        FileMoveBackgroundTask.logInfo("Queue move of %s from %s to %s requested by %s", file.getPath(), src.getName(), destFileSpace.getName(), as == null ? null : as.getUsername());
        fileMoveTask.addFileMove(file.getId(), src.getId(), destFileSpace.getId());
    }

    public int countQueuedFileMoves() {
        return fileMoveTask.count();
    }

    /**
     * Moves the objects of one file space to the other file spaces of its category.
     */
    private class EvacuationTask implements DeletionThread.BackgroundPurgeTask {

        private final FileSpace fs;
        private final FileSpaceObjectIterator iterator;
        private int moved;
        private int failed;

        EvacuationTask(FileSpace fs) {
            this.fs = fs;
            this.iterator = new FileSpaceObjectIterator(logic, fs);
        }

        @Override
        public boolean purge(long timeLimit) throws InterruptedException {
            for (int i = 0; i < OBJECTS_PER_PURGE; i++) {
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                FileSpaceObject obj = iterator.getNext();
                if (obj == null) {
                    return finished(true);
                }
                FileRelocator.FileRelocationResult result = relocator.relocateFile(obj, null, code -> false);
                if (result.result.wasFileMoved() || result.result == FileRelocator.FileRelocationResultCode.GONE) {
                    moved++;
                    continue;
                }
                LOG.warn("Cannot move %s out of file space %s: %s", obj.getPath(), fs.getName(), result);
                if (result.result.isFatalToRun()) {
                    return finished(false);
                }
                failed++;
                iterator.addExcludedObject(obj.getId());
            }
            return false;
        }

        private boolean finished(boolean complete) {
            iterator.close();
            synchronized (running) {
                running.remove(fs.getId());
            }
            LOG.info("Evacuation of file space %s:%s %s: %s objects moved, %s failed", fs.getCategory(), fs.getPath(),
                    complete ? "finished" : "stopped", moved, failed);
            if (!complete || failed > 0) {
                logic.scheduleLongTask(EvacuationLogic.this::checkForAndStartEvacuations, RETRY_MINUTES, TimeUnit.MINUTES);
            }
            return true;
        }
    }
}
