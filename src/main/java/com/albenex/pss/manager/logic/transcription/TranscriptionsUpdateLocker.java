/*
 * Keeps short-lived, in-memory edit locks on transcripts so that one user at a time holds a given
 * transcript. Locks live in a Caffeine cache keyed by transcript id, which drops an entry after a
 * period without access, and each expired lock is audited. A single background thread runs cache
 * cleanup on a fixed schedule, so expiry happens even when the cache is not read. Callers acquire
 * a lock to get a random lock id, then present that id with their user id to renew, check or
 * release it. shutdown clears every lock and stops the background thread.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TranscriptionsUpdateLocker {

    private static final Log LOG = Log.makeLog();

    /**
     * Default idle expiry, 300 seconds. It is also always the cleanup interval, whatever expiry is
     * passed to the constructor.
     */
    private static final long TRANSCRIPT_LOCK_EXPIRY_SECONDS = 300;

    private final Logic logic;

    private final Cache<Long, TranscriptionCacheEntry> lock;

    private final ScheduledExecutorService cacheUpdate;

    public TranscriptionsUpdateLocker(Logic logic) {
        this(logic, TRANSCRIPT_LOCK_EXPIRY_SECONDS);
    }

    TranscriptionsUpdateLocker(Logic logic, long lockExpirySeconds) {
        this.logic = logic;

        // With expireAfterAccess, every read of an entry, including the one in renewLock through
        // userHasLock, restarts its idle timer.
        this.lock = Caffeine.newBuilder().expireAfterAccess(lockExpirySeconds, TimeUnit.SECONDS)
                .evictionListener((Long key, TranscriptionCacheEntry value, RemovalCause cause) -> {
                    if (cause == RemovalCause.EXPIRED) {
                        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),
                                AuditTemplateType.TRANSCRIPTION_LOCK_EXPIRED,
                                value != null ? value.signature() : "n/a");
                    }
                }).build();

        this.cacheUpdate = ThreadUtil.newSingleThreadScheduledExecutor("transcription-lock-cache-updater", 0, true,
                false);
        // Caffeine otherwise does maintenance during other cache activity; this task makes idle
        // locks expire, and get audited, without any reads.
        this.cacheUpdate.scheduleAtFixedRate(this.lock::cleanUp, TRANSCRIPT_LOCK_EXPIRY_SECONDS,
                TRANSCRIPT_LOCK_EXPIRY_SECONDS, TimeUnit.SECONDS);
    }

    public void shutdown() {
        lock.invalidateAll();
        cacheUpdate.shutdownNow();
    }

    /**
     * Synchronized so two concurrent acquirers cannot both see no lock and both put one.
     */
    public synchronized String tryAcquireLock(long transcript, String signature, String username)
            throws TranscriptionLockedException {

        // This read restarts the existing lock's idle timer even when the caller is refused.
        TranscriptionCacheEntry existingLock = lock.getIfPresent(transcript);

        if (existingLock != null) {
            LOG.warn("User %s attempted to acquire lock on transcript %s, but it is already " +
                    "locked by user %s with lockId %s", username, signature, existingLock.user(),
                    existingLock.lockId());

            throw new TranscriptionLockedException("Transcript is currently being edited by another user",
                    existingLock.lockId(), existingLock.user());
        }

        final String lockId = this.generateLockId();
        PssUserOrGroup user = logic.userAndGroupLogic().findPssUser(username);

        // If the user cannot be found, the lock is still granted and the display name is empty.
        lock.put(transcript, new TranscriptionCacheEntry(transcript, lockId, signature,
                new LockingUser(username, user != null ? user.getDisplayName() : "")));

        return lockId;
    }

    /**
     * Renewal writes nothing: the read inside userHasLock restarts the idle timer. Returns false
     * if the lock has expired or been released, and throws if someone else holds it.
     */
    public boolean renewLock(long transcript, String lockId, String user)
            throws TranscriptionLockNotHeldException {

        return userHasLock(transcript, lockId, user);
    }

    public boolean releaseLock(long transcript, String lockId, String user) {
        TranscriptionCacheEntry entry = lock.getIfPresent(transcript);

        // Both the lock id and the user id must match, so a correct lock id presented by a
        // different user is refused; an absent lock returns false without logging.
        if (entry != null && StringUtil.areEqual(entry.lockId(), lockId)
                && StringUtil.areEqual(entry.user().userId(), user)) {
            lock.invalidate(transcript);
            return true;
        } else if (entry != null) {
            LOG.warn("Attempt to release lock on transcript %d by user %s with lockId %s, but lock is held by " +
                    "user %s with lockId %s", transcript, user, lockId, entry.user(), entry.lockId());
        }

        return false;
    }

    public LockingUser getLockingUser(long transcript) {
        TranscriptionCacheEntry entry = lock.getIfPresent(transcript);
        return entry != null ? entry.user() : null;
    }

    public boolean isLocked(long transcript) {
        TranscriptionCacheEntry entry = lock.getIfPresent(transcript);
        return entry != null;
    }

    /**
     * Three outcomes: no lock gives false, a matching lock id and user give true, and anything
     * else throws, naming the holder.
     */
    public boolean userHasLock(long transcript, String lockId, String user)
            throws TranscriptionLockNotHeldException {

        TranscriptionCacheEntry entry = lock.getIfPresent(transcript);

        if (entry == null) {
            return false;
        } else if (StringUtil.areEqual(entry.lockId(), lockId) && StringUtil.areEqual(entry.user().userId(), user)) {
            return true;
        } else {
            throw new TranscriptionLockNotHeldException("Lock not held", entry.user());
        }
    }

    String generateLockId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The signature is only used in log and audit text, such as the expiry audit.
     */
    public record TranscriptionCacheEntry(long transcriptId, String lockId, String signature, LockingUser user) { }

    public record LockingUser(String userId, String userDisplayName) implements Serializable { }
}
