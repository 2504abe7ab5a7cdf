/*
 * Package-private IOException subtype, with a message and an optional cause, that lets
 * transcript-file failures be caught apart from other I/O errors.
 */
package com.albenex.pss.manager.logic.transcription;

import java.io.IOException;

class InvalidTranscriptFileException extends IOException {
    private static final long serialVersionUID = 1L;

    InvalidTranscriptFileException(String message) {
        super(message);
    }

    InvalidTranscriptFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
