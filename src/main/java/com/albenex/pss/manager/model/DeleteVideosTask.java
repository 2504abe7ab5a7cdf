/*
 * Long-running task that deletes a set of video files and the original files stored under the same
 * ids, one file per step. The constructor looks up the originals and sets the progress maximum;
 * initialiseTask locks the videos and builds the iterator that doPieceOfTask advances; tidyUpTask
 * releases the lock. initialiseTask must run before doPieceOfTask, because the iterator is only
 * created there.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.deletion.FileDeletionFailure;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DeleteVideosTask extends LongTask {
    private static final Log LOG = Log.makeLog();
    private Logic logic;
    private Collection<VideoFile> videos;
    private Collection<OriginalFile> originalFiles;
    private AuditSession auditSession;
    private LockOwner lockOwner;
    /**
     * Assigned only after tryLock returns, so tidyUpTask unlocks only when locking succeeded.
     */
    private Set<Lockable> lockedKeys;
    /**
     * Never assigned, so the minimum stays 0.
     */
    private int minValue;
    private int maxValue;
    /**
     * Counts successful deletions only.
     */
    private int currentValue;
    private String statusMsg;
    private Iterator<DeviceFile> iterator;

    public DeleteVideosTask(final Logic logic, final Collection<VideoFile> videos, final AuditSession auditSession, final LockOwner lockOwner) {
        this.logic = logic;
        this.videos = videos;
        this.auditSession = auditSession;
        this.lockOwner = lockOwner;
        // The maximum counts both videos and originals, since the iterator visits both.
        findCorrespondingOriginalFiles();
        maxValue = videos.size() + originalFiles.size();
    }

    private void findCorrespondingOriginalFiles() {
        originalFiles = new ArrayList<OriginalFile>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            for (VideoFile video : videos) {
                // Each original is looked up by its video's id; videos without an original are
                // skipped.
                OriginalFile original = ctxt.db.originalFiles.get(video.getId().longValue());
                if (original != null)
                    originalFiles.add(original);
            }
        }
    }

    @Override public void initialiseTask() throws UnableToLockException, FileStoreUnavailableException {
        HashSet<Lockable> lockables = Lockable.createSet(videos);
        // If this throws, lockedKeys stays null.
        logic.tryLock(lockables, lockOwner, null, false, null);
        lockedKeys = lockables;
        final Collection<DeviceFile> videosAndOriginals = new ArrayList<DeviceFile>();
        videosAndOriginals.addAll(videos);
        videosAndOriginals.addAll(originalFiles);
        iterator = videosAndOriginals.iterator();
    }

    @Override public boolean doPieceOfTask() throws IOException {
        // Returning true ends the task, both here and on failure.
        if (!iterator.hasNext())
            return true;
        DeviceFile videoOrOriginalFile = iterator.next();
        // Progress shows files deleted before this one; the first file reports 0.
        reportTaskProgressed(statusMsg = "Deleting " + videoOrOriginalFile.getName(), currentValue);
        List<FileDeletionFailure> failures = logic.deleteDeviceFiles(CollectionUtil.list(new DeviceFile[] {videoOrOriginalFile}), auditSession, false);
        // The first failure stops the task with its error as the status, leaving currentValue
        // unchanged.
        if (failures.size() > 0) {
            FileDeletionFailure failure = failures.get(0);
            statusMsg = "Deletion failure: " + failure.error;
            return true;
        }

        currentValue++;
        return false;
    }

    @Override public void tidyUpTask() {
        iterator = null;
        videos = null;
        // Errors while unlocking are logged rather than thrown, so cleanup never fails the task.
        try {
            if (lockedKeys != null) {
                logic.tryUnlock(lockedKeys, lockOwner, false);
            }
            lockOwner = null;
            lockedKeys = null;
        } catch (Throwable t) {
            LOG.error(t, "This should not have happend");
        }
    }

    @Override public int getCurrentValue() {
        return currentValue;
    }

    @Override public int getMinValue() {
        return minValue;
    }

    @Override public int getMaxValue() {
        return maxValue;
    }

    @Override public String getStatusMsg() {
        return statusMsg;
    }
}
