package com.albenex.pss.manager.model.lock;

/**
 * Thrown when locks to be released are not held.
 */
public class UnableToUnlockException extends LockException {
    private static final long serialVersionUID = 1L;

    private UnableToUnlockException(String message) {
        super(message);
    }

    public static UnableToUnlockException createUnableToUnlockExcpetion() {
        return new UnableToUnlockException("Unable to unlock: the lock is not held");
    }
}
