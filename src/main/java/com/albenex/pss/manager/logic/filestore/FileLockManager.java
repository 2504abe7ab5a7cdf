/*
 * Grants in-process READ, CREATE and UPDATE locks keyed by strings. File locks and entity locks
 * share one map, and the map's monitor guards all state. tryLock returns at once when the lock is
 * granted or refused. When a conflicting entry must first be released, it waits on the map. unlock
 * counts down the holders and removes the entry when the last one leaves, waking waiters that then
 * re-check. Each lock taken must be matched by an unlock with the same key parts, or the entry
 * stays in the map.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class FileLockManager {

    private static final Log LOG = Log.makeLog();

    /**
     * debugEnumLocks reports READ as shared and both CREATE and UPDATE as exclusive.
     */
    public enum LockType {
        READ,
        CREATE,
        UPDATE
    }

    /**
     * count is the number of holders sharing the entry; only a READ request on a READ entry raises
     * it above 1. wait is the number of threads blocked on this entry, so unlock can skip
     * notifyAll when it is zero.
     */
    private static class LockEntry {
        LockType type;
        int count;
        int wait;
    }

    private final Map<String, LockEntry> locks = new HashMap<>();

    public FileLockManager() {
    }

    /**
     * @return the result of the lock attempt, with a failure cause if it failed.
     */
    public FileLockResult tryFileLock(final long fileSpaceId, final String encodedPath, final LockType lockType) {
        return tryLock(makePathKey(fileSpaceId, encodedPath), lockType);
    }

    /**
     * @return false if unable to upgrade
     */
    public boolean tryUpgradeFileLock(final long fileSpaceId, final String encodedPath, final LockType lockType) {
        return tryUpgradeLock(makePathKey(fileSpaceId, encodedPath), lockType);
    }

    public void unlockFile(final long fileSpaceId, final String encodedPath) {
        unlock(makePathKey(fileSpaceId, encodedPath));
    }

    public FileLockResult tryEntityLock(final long fileId, final LockType lockType, final String className) {
        return tryLock(makeEntityKey(fileId, className), lockType);
    }

    public void unlockEntity(final long fileId, final String className) {
        unlock(makeEntityKey(fileId, className));
    }

    /**
     * Report on current locks. To be used for debug/admin purposes.
     * 
     * @param lockReceiver name and whether exclusive (false => shared)
     */
    public void debugEnumLocks(final BiConsumer<String, Boolean> lockReceiver) {
        synchronized (locks) {
            // Runs under the map's monitor, so the receiver must not call back into this manager
            // from another thread and wait for it.
            locks.entrySet().forEach(e -> lockReceiver.accept(e.getKey(), e.getValue().type != LockType.READ));
        }
    }

    private FileLockResult tryLock(final String key, final LockType _lockTypeRequested) {
        synchronized (locks) {

            // notifyAll wakes every waiter, and the entry may by then be gone or replaced by
            // another thread's lock. So each pass reads the map again and re-applies the rules.
            while (true) {

                final LockEntry existing = locks.get(key);

                if (existing == null) {
                    final LockEntry newLock = new LockEntry();
                    newLock.type = _lockTypeRequested;
                    newLock.count = 1;
                    locks.put(key, newLock);
                    LOG.trace("%s: %s lock acquired (new)", key, _lockTypeRequested);
                    return FileLockResult.success(_lockTypeRequested);
                } else {
                    LOG.trace("Existing lock of type %s when requesting %s lock for %s", existing.type, _lockTypeRequested, key);

                    // READ shares a READ entry, fails on CREATE and waits on UPDATE. CREATE fails
                    // on any existing entry. UPDATE fails on CREATE and waits on READ or UPDATE
                    // until that entry is removed. For example, UPDATE requested while two READ
                    // holders exist blocks until both unlock, then finds no entry and creates its
                    // own.
                    switch (_lockTypeRequested) {
                    case READ:

                        switch (existing.type) {
                        case READ:
                            existing.count++;
                            LOG.trace("%s: %s lock acquired (shared)", key, _lockTypeRequested);
                            return FileLockResult.success(_lockTypeRequested);

                        case CREATE:
                            LOG.warn("Unable to get %s for %s - %s lock exists", _lockTypeRequested, key, existing.type);
                            return FileLockResult.failureOtherLockExists(_lockTypeRequested, existing.type);
                        default:
                            break;
                        }
                        break;

                    case CREATE:
                        LOG.warn("Unable to get %s for %s - %s lock exists", _lockTypeRequested, key, existing.type);
                        return FileLockResult.failureOtherLockExists(_lockTypeRequested, existing.type);

                    case UPDATE:

                        switch (existing.type) {
                        case CREATE:
                            LOG.warn("Unable to get %s for %s - %s lock exists", _lockTypeRequested, key, existing.type);
                            return FileLockResult.failureOtherLockExists(_lockTypeRequested, existing.type);
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }

                    // The waiter count lets unlock decide whether to notify; the finally block
                    // undoes it on wakeup or interrupt.
                    existing.wait++;

                    try {
                        locks.wait();
                    } catch (final InterruptedException e) {
                        // The interrupt ends the wait with a failure result rather than an
                        // exception; wait has already cleared the thread's interrupt status.
                        return FileLockResult.failureWaitInterrupted(_lockTypeRequested);
                    } finally {
                        existing.wait--;
                    }
                }
            }
        }
    }

    private void unlock(final String key) {

        synchronized (locks) {

            final LockEntry lock = locks.get(key);

            if (lock != null) {
                LOG.trace("%s: %s lock released (%s)", key, lock.type, lock.count);

                // Only the last holder removes the entry. Unlocking a key with no entry is
                // ignored.
                if (--lock.count == 0) {
                    locks.remove(key);
                    if (lock.wait > 0) {
                        locks.notifyAll();
                    }
                }
            }
        }
    }

    private boolean tryUpgradeLock(final String key, final LockType newLockType) {

        synchronized (locks) {

            final LockEntry lock = locks.get(key);

            // Only a sole holder may upgrade, whatever its current type; two READ holders give
            // count 2 and the call returns false. The type is changed at once, without waiting.
            if (lock != null && lock.count == 1) {
                LOG.trace("%s: %s lock upgraded (%s)", key, lock.type, newLockType);
                lock.type = newLockType;
                return true;
            }

            return false;
        }
    }

    private String makePathKey(final long fileStoreId, final String encodedPath) {
        // Example: file space 7 and path "a/b" give the key "7 a/b".
        return fileStoreId + " " + encodedPath;
    }

    private String makeEntityKey(final long entityId, final String className) {
        // Example: entity 42 and class name "Video" give "42Video", with no separator.
        return entityId + className;
    }
}
