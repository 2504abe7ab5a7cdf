/*
 * Unchecked exception for a transcript file that could not be deleted. The message says its
 * reservation and record are kept so deletion can be retried, and the underlying cause is
 * attached.
 */
package com.albenex.pss.manager.logic.transcription;

public class TranscriptFileCleanupException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TranscriptFileCleanupException(Long transcriptFileId, Exception cause) {
        super("Failed to delete transcript file " + transcriptFileId
                + "; retaining its reservation and record for retry", cause);
    }
}
