/*
 * Runs a loop, submitted to an executor by start, that takes image scans from a shared blocking
 * queue and dispatches each by its state. Pending scans go to the processor and processed ones to
 * the deletion callback. Failed scans are deleted if timed out or if their image is marked for
 * deletion, and are otherwise passed to the processor again. Scans in any other state are taken
 * off the queue and dropped. stop puts a sentinel scan on the queue, and the loop ends when it
 * takes that sentinel or is interrupted.
 */
package com.albenex.pss.manager.logic.imageanalysis;

import com.albenex.pss.manager.model.imageanalysis.ImageScan;
import com.albenex.pss.util.Log;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;

public class NewImageConsumer {

    private static final Log LOG = Log.makeLog();
    /**
     * Recognised by isPoison through its field values, set in the static block below.
     */
    private static final ImageScan POISON_PILL = new ImageScan();
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final ExecutorService executorService;
    private final Consumer<ImageScan> processor;
    private final BlockingQueue<ImageScan> jobs;
    private final Function<ImageScan, Boolean> failureTimeout;
    private final Consumer<ImageScan> dbDeletion;
    private final boolean debug;

    public NewImageConsumer(
            ExecutorService executorService,
            BlockingQueue<ImageScan> jobs,
            Consumer<ImageScan> processor,
            Function<ImageScan, Boolean> failureTimeoutFunction,
            Consumer<ImageScan> dbDeletionFunction,
            boolean debug
    ) {
        this.jobs = jobs;
        this.processor = processor;
        this.executorService = executorService;
        this.failureTimeout = failureTimeoutFunction;
        this.dbDeletion = dbDeletionFunction;
        this.debug = debug;
    }

    private void debugLog(String msg, Object... params) {
        if (debug) {
            LOG.info(msg, params);
        }
    }

    void start() {
        running.set(true);
        executorService.submit(this::consumerTask);
    }

    void consumerTask() {
        while (isRunning()) {
            try {
                // The one-second timeout lets the loop recheck the running flag at least once a
                // second when the queue is empty.
                ImageScan job = jobs.poll(1, TimeUnit.SECONDS);
                if (job != null) {
                    if (isPoison(job)) {
                        // Jobs still queued behind the sentinel stay in the queue when the loop
                        // ends.
                        debugLog("Poison pill received - Clearing and killing stream with %s left", jobs.stream().map(i -> i.getId() + "::" + i.getImageScanState()).toList());
                        running.set(false);
                    } else {
                        handleJob(job);
                    }
                }
            } catch (InterruptedException e) {
                LOG.warn("Interrupted consumer task: " + e);
                // Restores the interrupt flag and ends the loop.
                running.set(false);
                Thread.currentThread().interrupt();
            }
        }
    }

    private void handleJob(ImageScan imageScan) {
        debugLog("Handling task %s:%s - queue has %s jobs now...%s", imageScan.getId(), imageScan.stateSummary(),
                jobs.size(), jobs.stream().map(i -> i.getId() + "::" + i.stateSummary()).toList());
        // PROCESSING scans fall to the default branch and are dropped, since they are already
        // being handled.
        switch (imageScan.getImageScanState()) {
            case PENDING -> processor.accept(imageScan);
            case PROCESSED -> deleteJob(imageScan);
            case FAILED -> deleteOrRetryFailedJob(imageScan);
            default -> {}
        }
        debugLog("...Handled task %s:%s", imageScan.getId(), imageScan.stateSummary());
    }

    private boolean isPoison(ImageScan imageScan) {
        // All four fields must match: id Long.MIN_VALUE, creation at epoch zero, the sentinel
        // message and PROCESSING state.
        return Objects.equals(imageScan.getId(), POISON_PILL.getId())
                && imageScan.getCreatedAt().toEpochMilli() == POISON_PILL.getCreatedAt().toEpochMilli()
                && Objects.equals(imageScan.getErrorMessage(), POISON_PILL.getErrorMessage())
                && imageScan.getImageScanState() == POISON_PILL.getImageScanState();
    }

    private void deleteJob(ImageScan job) {
        debugLog("Deleting job %s::%s", job.getId(), job.stateSummary());
        dbDeletion.accept(job);
    }

    private void deleteOrRetryFailedJob(ImageScan job) {
        var timedOut = failureTimeout.apply(job);
        var imageDeleted = job.getImageFile().isDeletionRequested();
        // Deletion wins over retry; when both conditions hold, the log line says "timed out".
        if (timedOut || imageDeleted) {
            LOG.info("Deleting previously failed image scan %s - %s", job.getId(), timedOut ? "timed out" : "image was deleted");
            deleteJob(job);
        } else {
            debugLog("Retry (resubmit) %s::%s", job.getId(), job.stateSummary());
            // A retried scan reaches the processor still marked FAILED; the processor sets it back
            // to PROCESSING.
            processor.accept(job);
        }
    }

    void stop() {
        if (isRunning()) {
            // Nothing is added if contains already finds the sentinel or the loop is not running;
            // untimed offer returns at once, so on a full queue this loop spins until space frees
            // up.
            boolean poisoned = jobs.contains(POISON_PILL);
            while (!poisoned) {
                poisoned = jobs.offer(POISON_PILL);
            }
        }
    }

    boolean isRunning() {
        return running.get();
    }

    static {
        // the poison pill is only used when the queue is shut down to stop the consumer - it has invalid state so it doesn't
        // get processed in any other way
        POISON_PILL.setId(Long.MIN_VALUE);
        POISON_PILL.setImageScanState(ImageScan.ImageScanState.PROCESSING);
        POISON_PILL.setErrorMessage("SPECIAL JOB TO KILL CONSUMER");
        POISON_PILL.setCreatedAt(Instant.ofEpochSecond(0));
    }
}
