/*
 * Unchecked exception carrying only a message, for recording review allocation failures.
 */
package com.albenex.pss.manager.logic.recordingreview.sharedservices;

public class RecordingReviewAllocationException extends RuntimeException {
    private static final long serialVersionUID = -3635588180684276519L;

    public RecordingReviewAllocationException(String message) {
        super(message);
    }
}
