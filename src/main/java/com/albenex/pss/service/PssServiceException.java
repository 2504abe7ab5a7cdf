package com.albenex.pss.service;

/**
 * A part of the service (grid, temporary file access, ...) failed to start.
 */
public class PssServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PssServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
