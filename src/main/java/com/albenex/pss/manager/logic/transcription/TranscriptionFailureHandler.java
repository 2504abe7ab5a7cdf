/*
 * Decides what happens to a failed transcript job and schedules delayed retries on a scheduled
 * executor. handlePostFailureState copies the job and maps its failure status to a restart status,
 * or to CANCELLED when the job is too old. It then reports the job, leaves it for manual fixing,
 * or schedules a retry whose delay doubles per job up to one minute. Shared maps guarded by
 * retryLock tie each pending retry and each job's backoff to one attempt, meaning a job id plus an
 * export job id. This lets noteCurrentAttempt, noteCompletion and cancelPendingRetry, called from
 * other threads, cancel or reset only the attempt they name. When a retry fires, it checks
 * readiness outside the lock and then hands the copied job to the status updater.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

class TranscriptionFailureHandler {
    /**
     * Cap on any single retry delay: one minute, in milliseconds.
     */
    private final static long MAX_RETRY_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final ScheduledExecutorService retryExecutorService;
    private final Duration delay;
    private final Duration ageForRetries;
    /**
     * Last delay used per job id, in milliseconds, which the next retry doubles. It is cleared
     * only through noteCompletion, by the attempt that owns the backoff.
     */
    private final Map<Long, Long> retries;
    /**
     * Scheduled retries keyed by attempt and retry status, so one attempt cannot have two retries
     * pending from the same status.
     */
    private final Map<RetryStage, PendingRetry> pendingRetries = new HashMap<>();
    /**
     * Records which attempt owns each job's backoff entry, so a completion by a different attempt
     * of the same job leaves the backoff in place.
     */
    private final Map<Long, RetryAttempt> backoffOwners = new HashMap<>();
    private final Object retryLock = new Object();
    /**
     * Volatile because the setters may run on a different thread from the executor thread that
     * reads these fields.
     */
    private volatile Consumer<TranscriptJob> postChangeHandler;
    private volatile Predicate<TranscriptJob> retryReadiness = transcriptJob -> true;

    /**
     * Identifies an attempt of a job by the job's id and its export job id.
     */
    private record RetryAttempt(Long jobId, Long exportJobId) {
        private static RetryAttempt of(TranscriptJob transcriptJob) {
            return new RetryAttempt(transcriptJob.getId(), transcriptJob.getExportJobId());
        }
    }

    /**
     * A pending retry is tied to both the attempt and the state it will retry from.
     */
    private record RetryStage(RetryAttempt attempt, TranscriptJob.TranscriptJobStatus status) {}

    /**
     * Mutable holder for one scheduled retry. future is set on scheduling and replaced on each
     * reschedule. Whether a firing is still current is decided by the map entry's identity, not by
     * equality.
     */
    private static final class PendingRetry {
        private final RetryStage stage;
        private final TranscriptJob job;
        private ScheduledFuture<?> future;

        private PendingRetry(TranscriptJob retryJob) {
            this.stage = new RetryStage(RetryAttempt.of(retryJob), retryJob.getStatus());
            this.job = retryJob;
        }
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Please note that the given event listener may be called from the thread
     * handling the failure, as well as from the retry executor thread.
     *
     * @param delay                 The time interval between job failures and retries.
     * @param ageForRetries         The maximum age of a job for it to be automatically retryable.
     * @param postChangeHandler     The event listener.
     * @param retryExecutorService  The executor for retries.
     */
    TranscriptionFailureHandler(Duration delay,
                                Duration ageForRetries,
                                Consumer<TranscriptJob> postChangeHandler,
                                ScheduledExecutorService retryExecutorService) {
        this.postChangeHandler = postChangeHandler;
        this.retryExecutorService = retryExecutorService;
        this.delay = delay;
        this.ageForRetries = ageForRetries;
        this.retries = new HashMap<>();
    }

    void setStatusUpdater(Consumer<TranscriptJob> postChangeHandler) {
        this.postChangeHandler = postChangeHandler;
    }

    /**
     * Only jobs that already have backoff history are recorded. A new attempt of a previously
     * retried job thus takes ownership, and its later completion resets the backoff.
     */
    void noteCurrentAttempt(TranscriptJob currentAttempt) {
        synchronized (retryLock) {
            if (retries.containsKey(currentAttempt.getId())) {
                backoffOwners.put(currentAttempt.getId(), RetryAttempt.of(currentAttempt));
            }
        }
    }

    /**
     * Cancels every pending retry of this attempt, but drops the delay history only if this same
     * attempt owns it. For example, completion with export job 7 leaves a backoff owned by export
     * job 8 untouched.
     */
    void noteCompletion(TranscriptJob completedAttempt) {
        synchronized (retryLock) {
            RetryAttempt completedSignature = RetryAttempt.of(completedAttempt);
            cancelPendingRetryLocked(completedSignature);
            if (backoffOwners.remove(completedAttempt.getId(), completedSignature)) {
                retries.remove(completedAttempt.getId());
            }
        }
    }

    void cancelPendingRetry(TranscriptJob supersededAttempt) {
        synchronized (retryLock) {
            cancelPendingRetryLocked(RetryAttempt.of(supersededAttempt));
        }
    }

    void setRetryReadiness(Predicate<TranscriptJob> retryReadiness) {
        this.retryReadiness = Objects.requireNonNull(retryReadiness);
    }

    private void cancelPendingRetryLocked(RetryAttempt attempt) {
        // Scans every entry because one attempt may have retries pending from different statuses.
        for (var iterator = pendingRetries.values().iterator(); iterator.hasNext(); ) {
            PendingRetry pendingRetry = iterator.next();
            if (pendingRetry.stage.attempt().equals(attempt)) {
                iterator.remove();
                if (pendingRetry.future != null) {
                    // cancel(false) does not interrupt a retry that is already running. fireRetry
                    // checks map membership again under the lock, so a removed entry stops at
                    // those checks.
                    pendingRetry.future.cancel(false);
                }
            }
        }
    }

    /**
     * Decide if a {@link TranscriptJob} is eligible for retry and, if so, fire off a (delayed)
     * retry on the retry executor.
     *
     * If the {@link TranscriptJob} is too old to retry, we fire a {@code CANCELLED} state change.
     * Jobs failed by missing config or bad authentication are not retried.
     *
     * @param transcriptJob - The failed job, not null, must have status - e.g. {@code FAILED_POST_PROCESSING} -
     *                        which can be retried.
     */
    void handlePostFailureState(TranscriptJob transcriptJob) {
        // Works on a copy, so setting the next status never changes the caller's job.
        // noteCompletion still receives the original, which has the same attempt identity.
        TranscriptJob retryJob = retrySnapshot(transcriptJob);
        retryJob.setStatus(getNextStatus(retryJob));
        if (retryJob.getStatus().equals(TranscriptJob.TranscriptJobStatus.CANCELLED)) {
            // Too old to retry, so pass the cancelled state straight on.
            noteCompletion(transcriptJob);
            postChangeHandler.accept(retryJob);
        } else  if (retryJob.getStatus().equals(TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG)) {
            // Not retried automatically; the job is left as it is.
            LOG.info("Job %s failed due to bad config. " +
                             "Will not retry until config updated.",
                     transcriptJob.getId());
            noteCompletion(transcriptJob);
        } else  if (retryJob.getStatus().equals(TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH)) {
            // Same as above - not retried automatically.
            LOG.info("Job %s failed due to service authentication issues. " +
                             "Will not retry until authentication is fixed.",
                     transcriptJob.getId());
            noteCompletion(transcriptJob);
        } else {
            // Every other failure status restarts from an earlier status; for example,
            // FAILED_GENERATING retries from TRANSCODED.
            scheduleRetryWithDelay(retryJob);
        }
    }

    /**
     * Works out the status a failed job should move to.
     *
     * @param transcriptJob - failed job, not null
     * @return {@code CANCELLED} if the job is too old to retry, otherwise the status
     * to retry from
     * @throws IllegalStateException if the status of the job isn't a failure status
     */
    private TranscriptJob.TranscriptJobStatus getNextStatus(TranscriptJob transcriptJob) {
        return expired(transcriptJob) ? TranscriptJob.TranscriptJobStatus.CANCELLED
                : getStatusForRetryingFromState(transcriptJob);
    }

    private static TranscriptJob.TranscriptJobStatus getStatusForRetryingFromState(TranscriptJob transcriptJob) {
        TranscriptJob.TranscriptJobStatus retryState;
        // Config and auth failures map to themselves, which handlePostFailureState treats as not
        // retryable. Any non-failure status throws.
        switch (transcriptJob.getStatus()) {
            case FAILED_MISSING_CONFIG -> retryState = TranscriptJob.TranscriptJobStatus.FAILED_MISSING_CONFIG;
            case FAILED_BAD_AUTH -> retryState = TranscriptJob.TranscriptJobStatus.FAILED_BAD_AUTH;
            case FAILED_TRANSCODING, FAILED -> retryState = TranscriptJob.TranscriptJobStatus.CONFIGURED;
            case FAILED_POST_PROCESSING -> retryState = TranscriptJob.TranscriptJobStatus.POST_PROCESSING;
            case FAILED_GENERATING -> retryState = TranscriptJob.TranscriptJobStatus.TRANSCODED;
            default -> throw new IllegalStateException(
                "Trying to recover from failure of job %s, which is in state %s".formatted(
                        transcriptJob.getId(),
                        transcriptJob.getStatus()));
        }
        return retryState;
    }

    /**
     * Checks if the {@link TranscriptJob} is too old to retry.
     *
     * @param transcriptJob The object to check
     * @return boolean indicating whether it is too old to retry
     */
    private boolean expired(TranscriptJob transcriptJob) {
        // A job created before now minus ageForRetries, counted in whole minutes, is expired. For
        // example, with an ageForRetries of 90 seconds, toMinutes gives a cutoff one minute back.
        Date oldestAllowed = DateUtil.nMinutesBeforeDefaulted(DateUtil.getNow(), ageForRetries.toMinutes());
        return DateUtil.isBefore(Date.from(transcriptJob.getCreatedAt()), oldestAllowed);
    }

    /**
     * Sets up the delayed retry on the {@code retryExecutorService}, doubling the
     * previous delay for the job up to {@code MAX_RETRY_DELAY_MILLIS}.
     *
     * @param transcriptJob - failed job
     */
    private void scheduleRetryWithDelay(TranscriptJob transcriptJob) {
        synchronized (retryLock) {
            Long transcriptJobId = transcriptJob.getId();
            RetryAttempt currentAttempt = RetryAttempt.of(transcriptJob);
            PendingRetry pendingRetry = new PendingRetry(transcriptJob);
            // If a retry is already pending for the same attempt and status, this call does
            // nothing and the backoff is left unchanged.
            if (pendingRetries.containsKey(pendingRetry.stage)) {
                return;
            }
            Long retryDelay = retries.get(transcriptJobId);
            // The first retry uses the configured delay and later ones double the last. For
            // example, a 10s delay gives 10s, 20s, 40s, then 60s from the cap onward.
            long effectiveDelay = Math.min(retryDelay == null
                    ? delay.toMillis()
                    : retryDelay * 2, MAX_RETRY_DELAY_MILLIS);
            // The entry is added before scheduling, so a retry that fires immediately finds itself
            // current once it gets the lock.
            pendingRetries.put(pendingRetry.stage, pendingRetry);
            try {
                schedule(pendingRetry, effectiveDelay);
                retries.put(transcriptJobId, effectiveDelay);
                backoffOwners.put(transcriptJobId, currentAttempt);
            } catch (RuntimeException scheduleException) {
                pendingRetries.remove(pendingRetry.stage, pendingRetry);
                throw scheduleException;
            }
        }
    }

    private void schedule(PendingRetry pendingRetry, long retryDelay) {
        // Callers hold retryLock here, so future is assigned before fireRetry can take the lock
        // and act on the entry.
        pendingRetry.future = retryExecutorService.schedule(
                () -> fireRetry(pendingRetry), retryDelay, TimeUnit.MILLISECONDS);
    }

    private void fireRetry(PendingRetry pendingRetry) {
        synchronized (retryLock) {
            // A stale firing, whose entry was cancelled or replaced, does nothing.
            if (pendingRetries.get(pendingRetry.stage) != pendingRetry) {
                return;
            }
        }
        boolean ready;
        try {
            // Readiness is tested outside the lock so a slow check does not block completions. The
            // entry is checked again afterwards because it may have been cancelled in the
            // meantime.
            ready = retryReadiness.test(pendingRetry.job);
        } catch (RuntimeException readinessException) {
            // A readiness check that throws drops this retry for good, and the exception is
            // rethrown to the executor.
            synchronized (retryLock) {
                pendingRetries.remove(pendingRetry.stage, pendingRetry);
            }
            throw readinessException;
        }
        synchronized (retryLock) {
            if (pendingRetries.get(pendingRetry.stage) != pendingRetry) {
                return;
            }
            if (!ready) {
                try {
                    // When the job is not ready, the same entry stays and is rescheduled after the
                    // base delay, capped at one minute and at least 1 ms. The backoff does not
                    // double.
                    schedule(pendingRetry,
                            Math.max(1L, Math.min(delay.toMillis(), MAX_RETRY_DELAY_MILLIS)));
                    return;
                } catch (RuntimeException rescheduleException) {
                    pendingRetries.remove(pendingRetry.stage, pendingRetry);
                    throw rescheduleException;
                }
            } else {
                pendingRetries.remove(pendingRetry.stage, pendingRetry);
            }
        }
        // Called outside the lock, so a slow handler does not hold up other threads waiting on
        // retryLock.
        postChangeHandler.accept(pendingRetry.job);
    }

    /**
     * Copies the fields needed for a retry into an independent object, so changes
     * to the retry's state don't touch the caller's job.
     */
    private static TranscriptJob retrySnapshot(TranscriptJob source) {
        // Only the fields below are copied, so every other field on the copy is left as a new
        // TranscriptJob has it.
        TranscriptJob retry = new TranscriptJob();
        retry.setId(source.getId());
        retry.setSignature(source.getSignature());
        retry.setVersion(source.getVersion());
        retry.setExportJobId(source.getExportJobId());
        retry.setStatus(source.getStatus());
        retry.setErrorMessage(source.getErrorMessage());
        retry.setCreatedAt(source.getCreatedAt());
        retry.setCompletedAt(source.getCompletedAt());
        return retry;
    }
}
