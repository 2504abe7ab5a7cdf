/*
 * Checked exception for a transcript file that could not be created, with a message and an
 * optional underlying cause.
 */
package com.albenex.pss.manager.logic.transcription;

public class TranscriptFileCreationException extends Exception {

    private static final long serialVersionUID = 8502987307408733613L;

    public TranscriptFileCreationException(String message) {
        super(message);
    }

    public TranscriptFileCreationException(String message, Throwable e) {
        super(message, e);
    }
}
