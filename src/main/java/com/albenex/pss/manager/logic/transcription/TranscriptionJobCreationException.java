/*
 * Checked exception raised when a transcription job cannot be created; it carries only a message.
 */
package com.albenex.pss.manager.logic.transcription;

public class TranscriptionJobCreationException extends Exception {

    private static final long serialVersionUID = 2081777407171450384L;

    public TranscriptionJobCreationException(String message) {
        super(message);
    }

}
