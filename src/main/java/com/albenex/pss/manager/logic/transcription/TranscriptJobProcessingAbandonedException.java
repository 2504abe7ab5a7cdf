/*
 * Unchecked exception signalling that a transcript job, identified by its id, is no longer
 * eligible for the generation task working on it.
 */
package com.albenex.pss.manager.logic.transcription;

class TranscriptJobProcessingAbandonedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    TranscriptJobProcessingAbandonedException(Long transcriptJobId) {
        super("Transcript job " + transcriptJobId + " is no longer eligible for this generation task");
    }
}
