/*
 * Splits upload jobs into fixed-size chunks and uploads the chunks concurrently on a cached thread
 * pool. jobSemaphore caps how many jobs are being read at once: processUploadJob blocks its caller
 * for a permit, and doProcessUploadJob returns it. chunkSemaphore caps how many chunk buffers are
 * between read and finish; each chunk carries a callback that releases its permit. Reader tasks
 * put chunks into a shared priority queue, and the loop started by run() takes them and starts
 * each upload as its own pool task. run() must have been called for queued chunks to be uploaded
 * and for the waiting jobs to end.
 */
package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.dto.ChunkUploadDto;
import com.albenex.pss.manager.logic.evidencecom.dto.FileBlockUploadDto;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;

public class EvidenceComChunkUploadScheduler {
    private static final Log LOG = Log.makeLog();

    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes per chunk. With, for example, 4 chunk permits, at most 4
     * such buffers (128 MiB) are held between acquire and release.
     */
    private static final long CHUNK_SIZE = 32 * 1024 * 1024;

    private final int maxConcurrentJobs;
    private final int maxConcurrentChunks;
    private final Logic logic;
    private final ExecutorService scheduler;
    /**
     * The queue is shared between the reader tasks and the dispatch loop, and it hands out chunks
     * in the natural ordering of Chunk.
     */
    private final PriorityBlockingQueue<Chunk> uploadQueue;
    public final Semaphore jobSemaphore;
    public final Semaphore chunkSemaphore;
    /**
     * Checked by each reader loop and by the dispatch loop; once set, both loops stop taking
     * further work.
     */
    public boolean shutdown = false;

    public EvidenceComChunkUploadScheduler(Logic logic, int maxJobs, int maxChunks) {
        this.logic = logic;
        maxConcurrentJobs = maxJobs;
        maxConcurrentChunks = maxChunks;

        // The cached pool has no size cap; the two semaphores, not the pool, limit how much
        // reading and uploading runs at once.
        this.scheduler = Executors.newCachedThreadPool(
                new ThreadUtil.NamedThreadFactory(
                        new ThreadUtil.FixedThreadNamer("ec_chunk_scheduler", false), true, 0
                )
        );

        uploadQueue = new PriorityBlockingQueue<>();
        jobSemaphore = new Semaphore(maxJobs);
        chunkSemaphore = new Semaphore(maxChunks);
    }

    /**
     * shutdownNow interrupts pool threads, so a blocking acquire, take or wait in them ends with
     * InterruptedException.
     */
    public void shutdown() {
        shutdown = true;
        scheduler.shutdownNow();
    }

    /**
     * Blocks the calling thread until a job permit is free. The permit is given back only in
     * doProcessUploadJob's finally. If the caller is interrupted while waiting, the handler gets
     * the failure and no task is started.
     */
    public void processUploadJob(UploadJob job, ResultHandler<Void> result) {
        try {
            LOG.info("Adding upload job: %s", job);
            jobSemaphore.acquire();
            scheduler.execute(() ->  doProcessUploadJob(job, result));
        } catch (InterruptedException e) {
            LOG.info("Upload job interrupted: %s", job);
            result.handle(AsyncResult.failedResult(e));
        }
    }

    void doProcessUploadJob(UploadJob job, ResultHandler<Void> result) {
        LOG.info("Processing upload job: %s", job);

        // try-with-resources closes the job's stream directly when reading ends, whether the
        // stream was opened by the job or passed in.
        try (var inputStream = job.getInputStream()) {
            int index = 0;
            while (!shutdown && !job.isFailed()) {
                LOG.info("Acquiring chunk: %s index: %s", job, index);
                // The chunk permit is taken before the buffer is allocated, so allocation waits on
                // the chunk limit as well.
                chunkSemaphore.acquire();
                byte[] buffer = new byte[(int) CHUNK_SIZE];
                LOG.info("Reading chunk: %s index: %s", job, index);
                int bytesRead;
                try {
                    bytesRead = readFully(inputStream, buffer);
                } catch (IOException e) {
                    // No chunk will own this permit, so it is returned before the read error
                    // propagates.
                    chunkSemaphore.release();
                    throw e;
                }

                // Zero bytes means the stream ended exactly on a chunk boundary. For example, a 64
                // MiB stream gives two full chunks, and the third read returns 0.
                if (bytesRead <= 0) {
                    chunkSemaphore.release();
                    break;
                }

                // Only a short last chunk is copied to its exact length; a full read keeps the
                // buffer. For example, 40 MiB gives chunk 0 of 32 MiB and chunk 1 of 8 MiB.
                byte[] chunkData = bytesRead < CHUNK_SIZE ? Arrays.copyOf(buffer, bytesRead) : buffer;

                // The release callback ties the permit to the chunk, so the permit comes back when
                // the chunk is finished rather than here.
                var chunk = new Chunk(index++, chunkData, job, chunkSemaphore::release);

                LOG.info("Chunk read: %s", chunk);

                // Checked again after the blocking read, so a failure reported by an earlier chunk
                // meanwhile stops more chunks from being queued.
                if (job.isFailed()) {
                    chunkSemaphore.release();
                    break;
                }

                // The chunk is registered with the job before it is queued, so the job's remaining
                // count already includes it when its upload can finish.
                job.addChunk(chunk);

                uploadQueue.add(chunk);

                // A short read means the stream has ended, which saves another acquire-and-read
                // round.
                if (bytesRead < CHUNK_SIZE) {
                    break;
                }
            }

            LOG.info("Upload job chunks queued: %s", job);

            // Blocks until every registered chunk has finished or any chunk has failed.
            job.waitForChunks();

            if (job.isFailed()) {
                LOG.error("Upload job failed: %s", job);
                result.handle(AsyncResult.failedResult());
                return;
            }

            LOG.info("Upload job completed: %s", job);
        } catch (IOException e) {
            LOG.error(e, "Error processing input stream: %s", job);
            result.handle(AsyncResult.failedResult(e));
            return;
        } catch (InterruptedException e) {
            LOG.warn("Upload job interrupted: %s", job);
            result.handle(AsyncResult.failedResult(e));
            return;
        } finally {
            // The job permit is returned on every path, including the early returns; the success
            // result is reported only after this.
            jobSemaphore.release();
        }
        result.handle(AsyncResult.succeededResult());
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. It stops at end of stream
     * (-1) or at a zero-byte read, so a return below buffer.length means the stream had no more to
     * give.
     */
    int readFully(InputStream stream, byte[] buffer) throws IOException {
        int totalBytesRead = 0;
        while (totalBytesRead < buffer.length) {
            int bytesRead = stream.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
            if (bytesRead == -1 || bytesRead == 0) {
                break;
            }
            totalBytesRead += bytesRead;
        }
        return totalBytesRead;
    }

    /**
     * Starts the single dispatch loop as a pool task.
     */
    public void run() {
        scheduler.execute(this::doRun);
    }

    void doRun() {
        try {
            while (!shutdown) {
                // Blocks until a chunk is queued; the interrupt from shutdownNow ends the loop
                // through the catch below.
                Chunk chunk = uploadQueue.take();

                LOG.info("Uploading chunk: %s", chunk);

                uploadChunk(chunk);
            }
        } catch (InterruptedException e) {
            LOG.info("Chunk upload scheduler interrupted");
        }
    }

    void uploadChunk(Chunk chunk) {
        // Each upload runs as its own pool task, so the dispatch loop can take the next chunk
        // without waiting.
        scheduler.execute(() -> doUploadChunk(chunk));
    }

    void doUploadChunk(Chunk chunk) {
        try {
            // The SHA-256 digest of the chunk bytes is sent with the chunk's index and length as
            // the block metadata.
            final var hash = calculateHash(chunk.getData());

            final var uploadMeta = new ChunkUploadDto(
                    chunk.getFileId(),
                    new FileBlockUploadDto(
                            chunk.getIndex(),
                            chunk.getData().length,
                            hash
                    ),
                    chunk.getData()
            );

            chunk.start();

            logic.evidenceComLogic().uploadChunk(
                    chunk.getSession(),
                    chunk.getEvidenceId(),
                    uploadMeta,
                    0,
                    res -> {
                        try {
                            if (res.failed()) {
                                LOG.error(res.cause(),"Chunk upload failed: %s", chunk);
                            } else {
                                LOG.info("Chunk upload succeeded: %s", chunk);
                            }
                            // res.failed() is passed as the error flag, so a failed upload is
                            // reported to the chunk as an error.
                            chunk.finish(res.failed());
                        } catch (InterruptedException e) {
                            LOG.warn("Chunk upload interrupted: %s", chunk);
                        }
                    }
            );

        } catch (Throwable e) {
            // Any exception while hashing, building the request or starting the upload still
            // finishes the chunk as failed, rather than leaving it unfinished.
            LOG.error(e, "Failed to upload chunk: %s", chunk);
            try {
                chunk.finish(true);
            } catch (InterruptedException ie) {
                LOG.warn("Chunk upload interrupted: %s", chunk);
            }
        }
    }

    String calculateHash(byte[] data) {
        return DigestController.createSha256Digest(data);
    }

    public int getMaxConcurrentJobs() {
        return maxConcurrentJobs;
    }

    public int getMaxConcurrentChunks() {
        return maxConcurrentChunks;
    }
}
