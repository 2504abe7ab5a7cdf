/*
 * Carries the outcome of one lock attempt, built only through its static factories. A success
 * holds a null cause. A failure holds either LOCK_WAIT_INTERRUPTED or a cause derived from the
 * type of the lock that blocked it. The requested lock type is kept in both cases.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.logic.filestore.FileLockManager.LockType;

import java.util.Objects;

/**
 * @param lockType the lock type requested
 * @param failureCause null for success.
 */
record FileLockResult(boolean success, LockType lockType, LockFailureCause failureCause) {

    /**
     * FileLockManager returns only the three LOCKED_BY_OTHER causes or LOCK_WAIT_INTERRUPTED.
     */
    public enum LockFailureCause {
        CREATE_LOCKED_BY_OTHER,
        UPDATE_LOCKED_BY_OTHER,
        READ_LOCKED_BY_OTHER,
        LOCK_WAIT_INTERRUPTED,
        UNSPECIFIED,
    };

    static FileLockResult success(final LockType lockType) {
        return new FileLockResult(true, lockType, null);
    }

    private static FileLockResult failure(final LockType lockType, final LockFailureCause cause) {
        return new FileLockResult(false, lockType, cause);
    }

    static FileLockResult failureWaitInterrupted(final LockType lockType) {
        return new FileLockResult(false, lockType, LockFailureCause.LOCK_WAIT_INTERRUPTED);
    }

    static FileLockResult failureOtherLockExists(final LockType lockType, final LockType otherLock) {
        // The switch expression maps each blocking lock type to its own cause, for example an
        // existing CREATE lock to CREATE_LOCKED_BY_OTHER. Because it covers every LockType, a new
        // constant fails compilation until a case is added here.
        final LockFailureCause cause = switch (otherLock) {
        case CREATE -> LockFailureCause.CREATE_LOCKED_BY_OTHER;
        case UPDATE -> LockFailureCause.UPDATE_LOCKED_BY_OTHER;
        case READ -> LockFailureCause.READ_LOCKED_BY_OTHER;
        };
        return failure(lockType, cause);
    }

    @Override
    public boolean equals(final Object o) {
        // Two results are equal when the success flag, the requested type and the cause all match;
        // enum constants are compared by identity.
        if (o instanceof final FileLockResult that) {
            return this.success == that.success && this.lockType == that.lockType && this.failureCause == that.failureCause;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three components that equals compares, keeping the two consistent.
        return Objects.hash(success, lockType, failureCause);
    }
}
