package com.albenex.pss.manager.model.lock;

/**
 * Base of the failures to take or release a lock in the LockManager.
 */
public class LockException extends Exception {
    private static final long serialVersionUID = 1L;

    public LockException(String message) {
        super(message);
    }
}
