/*
 * Queues video file moves between file spaces and carries them out one per purge call on a
 * DeletionThread. addFileMove enqueues a move and registers the task with the thread when it is
 * not already running. purge takes the head move, checks it against the current video and
 * file-space state, and passes it to FileRelocator. A failed move goes back to the head of the
 * queue and the task re-registers after WAIT_RETRY_SEC through logic.scheduleLongTask. Retries are
 * unlimited when the destination store reports itself unexpectedly broken, and limited to three
 * otherwise. The lock object guards queue and running; moveRetryCount is used only inside purge.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.util.FileMoveLog;
import com.albenex.pss.util.ObjectUtil;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

public class FileMoveBackgroundTask implements DeletionThread.BackgroundPurgeTask {

    private static final FileMoveLog LOG = FileMoveLog.makeLog();

    private static final int WAIT_RETRY_SEC = 60;

    public static class QueueFullException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Once 10000 moves are pending, addFileMove throws QueueFullException and the move is not
     * recorded.
     */
    private static final int MAX_QUEUE_SIZE = 10000;

    private final FileRelocator relocator;

    private final Logic logic;

    public static class FileMove {

        private final long sourceVideoId;
        private final long sourceFileSpaceId;
        private final long destFileSpaceId;

        public FileMove(final long sourceVideoId, final long sourceFileSpaceId, final long destFileSpaceId) {
            this.sourceVideoId = sourceVideoId;
            this.sourceFileSpaceId = sourceFileSpaceId;
            this.destFileSpaceId = destFileSpaceId;
        }
    }

    private final LinkedList<FileMove> queue = new LinkedList<>();

    private final DeletionThread deletionThread;

    /**
     * True from the first enqueue until a purge leaves the queue empty, including while a retry is
     * scheduled. This keeps addFileMove from registering the task a second time.
     */
    private boolean running;

    /**
     * Consecutive failed attempts of the move at the head of the queue. It is reset whenever a
     * purge ends without scheduling a retry.
     */
    private int moveRetryCount;

    private final Object lock = new Object();

    public FileMoveBackgroundTask(final Logic logic, final DeletionThread deletionThread, final FileRelocator fileRelocator) {
        this.logic = logic;
        this.relocator = fileRelocator;
        this.deletionThread = deletionThread;
    }

    public void addFileMove(final long videoId, final long sourceFileSpaceId, final long destFileSpaceId) throws QueueFullException {
        synchronized (lock) {

            if (queue.size() >= MAX_QUEUE_SIZE) {
                throw new QueueFullException();
            } else {
                queue.add(new FileMove(videoId, sourceFileSpaceId, destFileSpaceId));

                if (!running) {
                    running = true;
                    deletionThread.addBackgroundTask(this);
                }
            }
        }
    }

    @Override
    public boolean purge(final long timeLimit) throws InterruptedException {

        try {
            // Checked before polling, so nothing is dequeued while storage is frozen. This return
            // skips the finally block, so running stays true and the scheduled retry is the only
            // way back in.
            logic.checkNotFrozen();
        } catch (final FileStoreUnavailableException e) {
            LOG.info("File storage is unavailable. Will retry again shortly.");
            return scheduleRetry();
        }

        try {

            final FileMove fileMove;

            synchronized (lock) {
                fileMove = queue.poll();
            }

            if (fileMove != null) {

                final VideoFileProvider videoFileProvider = logic.dependencyResolver().getInstanceOf(VideoFileProvider.class);

                final VideoFile videoFile = videoFileProvider.getVideoFile(fileMove.sourceVideoId);
                final FileSpace destFileSpace = logic.fileStorageLogic().getFileSpaceFromId(fileMove.destFileSpaceId);

                if (validateMove(fileMove, videoFile, destFileSpace)) {
                    final FileRelocator.FileRelocationResult result = relocator.relocateFile(videoFile, destFileSpace, err -> {
                        return false;
                    });

                    if (result.result.wasFileMoved()) {
                        LOG.info("File moved successfully. %s:%s : %s",
                                videoFile.getPath(), videoFile.getName(), result);
                    } else {

                        // A broken destination file space puts the move back without counting
                        // toward moveRetryCount, so it is retried every 60 seconds until the space
                        // recovers.
                        if (result.result == FileRelocator.FileRelocationResultCode.ERR_FS_UNAVAILABLE &&
                                isFilespaceUnexpectedlyBroken(fileMove.destFileSpaceId)) {
                            LOG.error("File move stalled. %s;  Will retry shortly", result.message);
                            // Put the file move back and wait for a while.
                            synchronized (lock) {
                                // addFirst here and push below both put the move at the head, so
                                // it is tried again before later moves.
                                queue.addFirst(fileMove);
                            }
                            return scheduleRetry();
                        } else {
                            LOG.error("File move failed. %s:%s : %s",
                                    videoFile.getPath(), videoFile.getName(), result.message);

                            // Put the file move back and try a few times
                            if (moveRetryCount < 3) {
                                ++moveRetryCount;
                                LOG.info("Will retry move shortly.");
                                synchronized (lock) {
                                    queue.push(fileMove);
                                }
                                return scheduleRetry();
                            } else {
                                LOG.error("Failed to move file after %s retries", moveRetryCount);
                            }
                        }
                    }
                }
            }

            // Reached after a success, a validation rejection or giving up; the next move starts
            // with a fresh retry count.
            moveRetryCount = 0;

        } finally {
            // Runs on every path inside the try, including retry returns, so running stays true
            // while a requeued move is waiting.
            synchronized (lock) {
                this.running = !queue.isEmpty();
            }
        }

        // True once the queue is empty and false while more moves remain; scheduleRetry paths
        // return true instead.
        return !running;
    }

    private boolean isFilespaceUnexpectedlyBroken(final long fileSpaceId) {
        final FileStoreController fileStoreController = logic.fileStorageLogic().getFileStoreController(fileSpaceId);
        return fileStoreController.isUnexpectedlyBroken();
    }

    boolean scheduleRetry() {
        // Rather than blocking the deletion thread, the task re-adds itself after 60 seconds and
        // returns true.
        logic.scheduleLongTask(() -> deletionThread.addBackgroundTask(this), WAIT_RETRY_SEC, TimeUnit.SECONDS);
        return true;
    }

    /**
     * A rejected move is logged and dropped, not requeued. It is rejected when the video or
     * destination is missing, the video has no file space, it is already at the destination, or it
     * has left the source space recorded when the move was queued.
     */
    private boolean validateMove(final FileMove fileMove, final VideoFile videoFile, final FileSpace destFileSpace) {
        if (videoFile == null) {
            LOG.error("Video file not found: %s", fileMove.sourceVideoId);
            return false;
        }

        if (destFileSpace == null) {
            LOG.error("Destination file space not found : %s", fileMove.destFileSpaceId);
            return false;
        }

        final FileSpace videoFileSpace = videoFile.getFileSpace();

        if (videoFileSpace == null) {
            LOG.info("Video has been deleted : %s:%s", videoFile.getPath(), videoFile.getName());
            return false;
        }

        if (ObjectUtil.areEqual(videoFileSpace.getId(), destFileSpace.getId())) {
            LOG.info("Video is already at the destination file space : %s:%s -> %s", videoFile.getPath(), videoFile.getName(),
                    destFileSpace);
            return false;
        }

        if (videoFileSpace.getId() != fileMove.sourceFileSpaceId) {
            final FileSpace sourceFileSpace = logic.fileStorageLogic().getFileSpaceFromId(fileMove.sourceFileSpaceId);
            LOG.info("Video is not in expected file space : %s -> %s",
                    sourceFileSpace == null ? "[not found]" : sourceFileSpace, videoFile.getFileSpace());
            return false;
        }

        return true;
    }

    /**
     * Read under the lock so the size agrees with concurrent addFileMove and purge calls.
     */
    public int count() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public static void logError(final String message, final Object... args) {
        LOG.error(message, args);
    }

    public static void logInfo(final String message, final Object... args) {
        LOG.info(message, args);
    }
}
