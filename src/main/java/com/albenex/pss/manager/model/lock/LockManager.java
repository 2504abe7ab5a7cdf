/*
 * Keeps in-memory read and write locks, each with an expiry, that named owners hold on lockable
 * objects. Two multimaps mirror each other: lockToOwners maps each object to its Lock entries, and
 * ownerToLocks maps each owner to the objects it holds. Every public mutator is synchronized on
 * the manager, so both maps change together. tryLock acquires, renewLock extends the locks an
 * owner already holds, tryUnlock releases particular locks and removeLocks drops all of an owner's
 * locks. The first two can also require the object to be currently deleted or not deleted, which
 * is checked against the database or VideoFileProvider.
 */
package com.albenex.pss.manager.model.lock;

import com.albenex.pss.manager.logic.videos.VideoFileProvider;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;

import java.util.Iterator;
import java.util.Set;

public class LockManager {
    private static final Log LOG = Log.makeLog();

    /**
     * For each object, the Lock entries (owner, read/write flag, expiry) that are recorded,
     * including expired ones until tryLock purges them.
     */
    private MultiSet<Lockable, Lock> lockToOwners;
    /**
     * Reverse index that removeLocks uses to find an owner's objects; it is kept in step with
     * lockToOwners when locks are added or purged.
     */
    private MultiSet<LockOwner, Lockable> ownerToLocks;
    private Logic logic;

    public LockManager(Logic logic) {
        this.logic = logic;
        lockToOwners = new MultiSet<Lockable, Lock>();
        ownerToLocks = new MultiSet<LockOwner, Lockable>();
    }

    /**
     * Looks up the current state instead of trusting the Lockable. An incident counts as deleted
     * if it no longer exists or is flagged as deleted. A video file counts as deleted if it is
     * missing, unavailable or marked for deletion. Any other type raises an Error.
     */
    private boolean isDeleted(Lockable lockable) {
        switch (lockable.getType()) {
            case INCIDENT: {
                try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
                    Incident latestIncident = ctxt.db.incidents.get(lockable.getId());
                    return latestIncident == null || latestIncident.isDeleted();
                }
            }
            case VIDEO_FILE: {
                VideoFileProvider videoFileProvider = this.logic.dependencyResolver().getInstanceOf(VideoFileProvider.class);
                VideoFile latestVideoFile = videoFileProvider.getVideoFile(lockable.getId());
                return latestVideoFile == null || !latestVideoFile.isAvailable()
                        || latestVideoFile.isDeletionRequested();
            }
        }

        throw new Error("Unknown lockable type " + lockable.getType());
    }

    /**
     * Throws UnableToLockException unless the owner already holds an unexpired lock of the same
     * kind on every key. Expiries are updated only after all keys pass, so a failure leaves every
     * expiry unchanged.
     */
    public synchronized void renewLock(Set<Lockable> lockKeys, LockOwner lockOwner,
                                       Long expire, boolean isReadLock, Boolean deleted) throws UnableToLockException {
        // Check that all lock keys are currently held by the owner.
        lockTest:
        for (Lockable lockKey : lockKeys) {

            // A null deleted skips this check; false requires the object to be not deleted and
            // true requires it to be deleted. For example, deleted=false on a removed incident
            // throws the deleted variant of the exception.
            if ((deleted != null)
                    && ((!deleted && isDeleted(lockKey))
                    || (deleted && !isDeleted(lockKey)))) {
                LOG.warn("UnableToLock: %s (%s), the object has already been deleted/reinstated",
                        lockKey, isReadLock ? "R" : "W");
                throw UnableToLockException.createUnableToLockExceptionDeleted(lockKey);
            }

            Set<Lock> locks = this.lockToOwners.get(lockKey);
            if (locks != null) {
                for (Lock lock : locks) {
                    if (!lock.isExpired() && lock.getLockOwner().equals(lockOwner)
                            && lock.isRead() == isReadLock) {
                        continue lockTest;
                    }
                }
                LOG.warn("UnableToRenewLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
                throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
            }
            else {
                LOG.warn("UnableToRenewLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
                throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
            }
        }

        // Renew all locks.
        for (Lockable lockKey : lockKeys) {
            // Updates the first lock that matches the owner and kind; the check above ensures this
            // set exists.
            Set<Lock> locks = this.lockToOwners.get(lockKey);
            for (Lock lock : locks) {

                if (lock.getLockOwner().equals(lockOwner)
                        && lock.isRead() == isReadLock) {
                    lock.setExpire(expire);
                    LOG.info("Lock renewed: %s (%s) - %s", lockKey, isReadLock ? "R" : "W",
                            lockOwner.getName());
                    break;
                }
            }
        }
    }

    /**
     * Acquires all keys or none: every key is checked before any lock is added. A read lock is
     * refused only if an unexpired write lock exists. A write lock is refused if any unexpired
     * lock exists, whoever owns it, the candidate included.
     */
    public synchronized void tryLock(Set<Lockable> lockKeys, LockOwner candidateLockOwner, Long expire,
                                     boolean isReadLock, Boolean deleted) throws UnableToLockException {
        // Check if all lock keys are available.
        for (Lockable lockKey : lockKeys) {

            if ((deleted != null)
                    && ((!deleted && isDeleted(lockKey))
                    || (deleted && !isDeleted(lockKey)))) {
                LOG.warn("UnableToLock: %s (%s), the object has already been deleted/reinstated",
                        lockKey, isReadLock ? "R" : "W");
                throw UnableToLockException.createUnableToLockExceptionDeleted(lockKey);
            }


            Set<Lock> locks = this.lockToOwners.get(lockKey);
            if (locks != null) {
                for (Iterator<Lock> it = locks.iterator(); it.hasNext(); ) {
                    Lock lock = it.next();
                    if (!lock.isExpired()) {
                        if (isReadLock) {
                            if (!lock.isRead()) {
                                LOG.warn("UnableToLock: %s (%s)", lockKey, isReadLock ? "R"
                                        : "W");
                                throw UnableToLockException.createUnableToLockExcpetion(lockKey,
                                        locks);
                            }
                        }
                        else {
                            LOG.warn("UnableToLock: %s (%s)", lockKey, isReadLock ? "R" : "W");
                            throw UnableToLockException.createUnableToLockExcpetion(lockKey, locks);
                        }
                    }
                    else {
                        // Expired locks are purged from both maps as the loop meets them, even
                        // when a later key makes the call fail.
                        it.remove();
                        this.ownerToLocks.remove(lock.getLockOwner(), lockKey);
                    }
                }
            }
        }

        // Add all locks.
        for (Lockable lockKey : lockKeys) {
            // Each key gets its own Lock object, so a later renewal or unlock on one key does not
            // affect the others.
            Lock lock = new Lock(candidateLockOwner, isReadLock, expire);
            this.lockToOwners.add(lockKey, lock);
            this.ownerToLocks.add(candidateLockOwner, lockKey);
            LOG.info("Lock applied: %s (%s) - %s", lockKey, isReadLock ? "R" : "W",
                    candidateLockOwner.getName());
        }
    }


    /**
     * Releases one lock per key that matches both the owner and the kind; nothing is removed if
     * any key has no recorded locks.
     */
    public synchronized void tryUnlock(Set<Lockable> lockKeys,
                                       LockOwner exprectedLockOwner, boolean isReadLock) throws UnableToUnlockException {

        // Check if all lock keys are locked.
        for (Lockable lockKey : lockKeys) {
            Set<Lock> locks = this.lockToOwners.get(lockKey);
            if (locks == null || locks.isEmpty()) {
                LOG.error("UnableToUnlock: %s (%s), lock==null", lockKey, isReadLock ? "R" : "W");
                throw UnableToUnlockException.createUnableToUnlockExcpetion();
            }

            for (Lock lock : locks) {
                if (lock.isRead() == isReadLock
                        && lock.getLockOwner().equals(exprectedLockOwner)) {
                    break;
                }
            }
        }

        // Remove all locks.
        for (Lockable lockKey : lockKeys) {
            // Only the first matching lock on each key is removed, together with its owner-to-key
            // entry; a key with no match is left unchanged.
            for (Iterator<Lock> it = this.lockToOwners.get(lockKey).iterator(); it.hasNext(); ) {
                Lock lock = it.next();
                if (lock.isRead() == isReadLock
                        && lock.getLockOwner().equals(exprectedLockOwner)) {
                    it.remove();
                    this.ownerToLocks.remove(exprectedLockOwner, lockKey);
                    LOG.info("Unlock applied: %s", lockKey);
                    break;
                }
            }
        }
    }

    /**
     * Drops the owner's locks whatever their kind or expiry. For each object listed under the
     * owner, the first Lock the owner holds is removed, and the object is taken out of the owner's
     * set through the iterator.
     */
    public synchronized void removeLocks(LockOwner lockOwner) {
        // Remove all locks.
        Set<Lockable> lockKeys = this.ownerToLocks.get(lockOwner);
        keys:
        for (Iterator<Lockable> it = lockKeys.iterator(); it.hasNext(); ) {
            Lockable lockKey = it.next();
            for (Iterator<Lock> locksIterator = this.lockToOwners.get(lockKey).iterator(); locksIterator.hasNext(); ) {
                Lock lock = locksIterator.next();
                if (lockOwner.equals(lock.getLockOwner())) {
                    locksIterator.remove();
                    it.remove();
                    continue keys;
                }
            }
            LOG.info("Unlock applied: %s", lockKey);
        }
    }

    /**
     * Builds "name[address]" for the owner of each unexpired lock, separated by commas, e.g.
     * "A[h1], B[h2]". Returns an empty string when every lock has expired or the set is empty.
     */
    public static String onwerstoString(Set<Lock> locks) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Lock lock : locks) {
            if (!lock.isExpired()) {
                LockOwner owner = lock.getLockOwner();
                if (first) {
                    sb.append(owner.getName()).append('[').append(owner.getAddress()).append(']');
                    first = false;
                }
                else {
                    sb.append(", ").append(owner.getName()).append('[').append(owner.getAddress())
                            .append(']');
                }
            }
        }
        return sb.toString();
    }
}
