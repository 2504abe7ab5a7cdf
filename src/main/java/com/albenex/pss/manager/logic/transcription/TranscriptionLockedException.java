/*
 * Checked exception that reports which lock blocked an operation and who holds it, so callers can
 * show the holder; the message-only constructor fills both with empty values rather than null.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.transcription.TranscriptionsUpdateLocker.LockingUser;

public class TranscriptionLockedException extends Exception {

    private static final long serialVersionUID = -3758670835095308526L;

    private final String lockId;

    private final LockingUser lockingUser;

    public TranscriptionLockedException(String message) {
        super(message);
        // An empty lock id and an empty LockingUser keep getLockId and getLockingUser non-null for
        // every caller.
        this.lockId = "";
        this.lockingUser = new LockingUser("", "");
    }

    public TranscriptionLockedException(String message, String lockId, LockingUser lockingUser) {
        super(message);
        this.lockId = lockId;
        this.lockingUser = lockingUser;
    }

    public String getLockId() {
        return lockId;
    }

    public LockingUser getLockingUser() {
        return lockingUser;
    }
}
