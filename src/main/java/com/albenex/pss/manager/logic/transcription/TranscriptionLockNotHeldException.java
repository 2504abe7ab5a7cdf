/*
 * Checked exception raised when a transcription update lock is not held. It carries a message and
 * the locking user passed by the thrower, which getLockingUser returns as stored.
 */
package com.albenex.pss.manager.logic.transcription;

public class TranscriptionLockNotHeldException extends Exception {

    private static final long serialVersionUID = 1938572797380116818L;

    private final TranscriptionsUpdateLocker.LockingUser lockingUser;

    public TranscriptionLockNotHeldException(String message, TranscriptionsUpdateLocker.LockingUser lockingUser) {
        super(message);
        this.lockingUser = lockingUser;
    }

    public TranscriptionsUpdateLocker.LockingUser getLockingUser() {
        return lockingUser;
    }

}
