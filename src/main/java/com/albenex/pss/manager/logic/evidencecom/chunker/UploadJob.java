/*
 * Holds one file upload's source stream, ids and session, and tracks the chunks that are still
 * outstanding. The scheduler's reader calls addChunk for each queued chunk, completions call
 * chunkFinished, and waitForChunks blocks on a private lock until the count reaches zero or a
 * failure is recorded. Any error sets the failed flag, zeroes the count and wakes waiters.
 * chunkStarted records the first start and waitForChunks records the end; uploadSpeed, toString
 * and details derive their figures from these two times.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.EvidenceComSession;
import com.albenex.pss.manager.logic.evidencecom.EvidenceComUpload;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UploadJob implements Closeable {
    private static final Log LOG = Log.makeLog();

    private final UUID id;
    private final EvidenceComSession session;
    private final InputStream inputStream;
    private final long size;
    private final String filename;
    private final boolean closeStream;
    private final String fileId;
    /**
     * Indices of chunks added but not yet finished successfully; guarded by lock.
     */
    private final List<UploadChunk> chunks = new ArrayList<>();
    /**
     * Guards chunks and chunksRemaining and is the monitor for wait/notify; chunkStarted
     * synchronizes on the instance instead.
     */
    private final Object lock = new Object();
    private int chunksRemaining;
    /**
     * Set when any chunk finishes with an error and never cleared afterwards.
     */
    private boolean failed;
    private final String evidenceId;

    private Instant startTimestamp;
    private Instant endTimestamp;

    public UploadJob(
            EvidenceComSession session,
            String evidenceId,
            String fileId,
            EvidenceComUpload upload
    ) throws IOException {
        this.id = UUID.randomUUID();
        this.session = session;
        // A file takes priority over a stream. If upload.file is set it is opened here, which can
        // throw IOException from the constructor; otherwise the given stream is used as is.
        this.inputStream = upload.file != null ? new FileInputStream(upload.file) : upload.stream;
        this.size = upload.size;
        this.filename = upload.targetFileName;
        this.closeStream = upload.file != null;
        this.fileId = fileId;
        this.evidenceId = evidenceId;
    }

    public EvidenceComSession getSession() {
        return session;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getSize() {
        return size;
    }

    public String getFilename() {
        return filename;
    }

    public String getFileId() {
        return fileId;
    }

    public String getEvidenceId() {
        return evidenceId;
    }

    @Override
    public void close() throws IOException {
        if (closeStream) {
            inputStream.close();
        }
    }

    public void addChunk(Chunk chunk) {
        synchronized (lock) {
            chunks.add(new UploadChunk(chunk.getIndex()));
            ++chunksRemaining;
        }
    }

    /**
     * On error, the job is marked failed, the count is zeroed and all waiters are woken at once,
     * leaving the chunk list as it is. On success, the chunk's index is removed and the count is
     * decremented even if the index was missing.
     */
    public void chunkFinished(int index, boolean withError) throws InterruptedException {
        if (withError) {
            failed = true;
            synchronized (lock) {
                chunksRemaining = 0;
                lock.notifyAll();
            }
            return;
        }

        synchronized (lock) {
            if (!chunks.removeIf(chunk -> chunk.index == index)) {
                LOG.warn("Chunk %s not found in job %s", index, this);
            }

            --chunksRemaining;
            // Waiters are woken only when the count reaches zero. For example, with 3 chunks the
            // count goes 3, 2, 1, 0, and only the last finish notifies.
            if (chunksRemaining == 0) {
                lock.notifyAll();
            }
        }
    }

    /**
     * The loop re-checks the condition after every wakeup. The method returns at once if no chunk
     * was added or a failure is already recorded. The end time is set after waiting, whatever the
     * outcome.
     */
    public void waitForChunks() throws InterruptedException {
        synchronized (lock) {
            while (chunksRemaining > 0 && !failed) {
                lock.wait();
            }
        }
        endTimestamp = DateUtil.getInstant();
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public String toString() {
        return "UploadJob{" +
                "id=" + id +
                ", size=" + size +
                ", filename='" + filename + '\'' +
                ", fileId='" + fileId + '\'' +
                (failed ? ", failed" : "") +
                (uploadSpeed() != null ? ", uploadSpeed=" + uploadSpeed() : "") +
                '}';
    }

    /**
     * Only the first call sets the time, so the measured duration runs from the first chunk's
     * start to the end of waitForChunks.
     */
    public synchronized void chunkStarted() {
        if (startTimestamp == null) {
            startTimestamp = DateUtil.getInstant();
        }
    }

    /**
     * Returns the file size divided by the elapsed seconds. For example, 3,000,000 bytes over 1500
     * ms give 1.5 s and 2000000 bytes/s. A duration of 1 s or less reports the size itself as the
     * rate. The result is null until both times are set.
     */
    public String uploadSpeed() {
        if (startTimestamp == null || endTimestamp == null) {
            return null;
        }

        var duration = Duration.between(startTimestamp, endTimestamp);
        var durationMillis = duration.toMillis();
        var seconds = durationMillis / 1000.0;
        if (seconds <= 1.0d) {
            return size + " bytes/s";
        }
        long speed = (long)((double)size / seconds);

        return speed + " bytes/s";
    }

    /**
     * Builds a colon-separated log line. Without a cause it ends with start and end times, the
     * duration in ms and the speed. With a cause, it stops after the start time and appends the
     * cause's message. Missing times print "n/a", and the session must lead to an export job
     * owner.
     */
    public String details(String signature, Throwable cause) {
        // A new formatter is made on each call; times are shown in the JVM default time zone.
        SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (cause == null) {
            return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s : %s (ms) : %s",
                    session.getExportJob().getOwner().getUsername(),
                    evidenceId,
                    fileId,
                    signature,
                    filename,
                    size,
                    startTimestamp != null ?
                            isoDateFormatter.format(DateUtil.toDate(startTimestamp)) :
                            "n/a",
                    endTimestamp != null ?
                            isoDateFormatter.format(DateUtil.toDate(endTimestamp)) :
                            "n/a",
                    startTimestamp != null && endTimestamp != null ?
                            Duration.between(startTimestamp, endTimestamp).toMillis() :
                            "n/a",
                    uploadSpeed()
            );
        }
        return String.format("%s : %s : %s : %s : %s : %s bytes : %s : %s",
                session.getExportJob().getOwner().getUsername(),
                evidenceId,
                fileId,
                signature,
                filename,
                size,
                startTimestamp != null ?
                        isoDateFormatter.format(DateUtil.toDate(startTimestamp)) :
                        "n/a",
                cause.getMessage()
        );
    }
}
