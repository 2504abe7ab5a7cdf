package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.ExportJob.ExportJobPriority;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One chunk upload of a vault export job, queued in the {@link CCVaultChunkUploadScheduler}: the
 * chunks of higher priority jobs are uploaded first, chunks of equal priority in the order they were
 * made. A chunk abandoned (its job's upload abandoned) before it is taken is skipped.
 * <p>
 * The upload itself is given as an action that is passed a completion callback; it must run the
 * callback once the upload has finished (either way), which frees the scheduler's upload slot.
 */
public class CCVaultPrioritisedChunk implements Comparable<CCVaultPrioritisedChunk> {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public final ExportJobPriority priority;
    public volatile boolean abandoned;

    private final long sequence = SEQUENCE.incrementAndGet();
    private final Consumer<Runnable> upload;

    /**
     * @param priority - the priority of the chunk's job
     * @param upload - uploads the chunk, then runs the callback it is given
     */
    public CCVaultPrioritisedChunk(ExportJobPriority priority, Consumer<Runnable> upload) {
        this.priority = priority;
        this.upload = upload;
    }

    /**
     * Uploads the chunk (nothing when abandoned meanwhile), running the callback when done.
     */
    public void run(Runnable done) {
        if (abandoned) {
            done.run();
            return;
        }
        try {
            upload.accept(done);
        } catch (RuntimeException e) {
            done.run();
            throw e;
        }
    }

    public void abandon() {
        abandoned = true;
    }

    @Override
    public int compareTo(CCVaultPrioritisedChunk other) {
        // Higher priority first, then first made first.
        int cmp = other.priority.compareTo(priority);
        return cmp != 0 ? cmp : Long.compare(sequence, other.sequence);
    }
}
