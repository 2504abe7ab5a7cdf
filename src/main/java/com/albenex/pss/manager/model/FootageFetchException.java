package com.albenex.pss.manager.model;

/**
 * Thrown when footage held at another site cannot be fetched.
 */
public class FootageFetchException extends Exception {
    private static final long serialVersionUID = 1L;

    public FootageFetchException(String message) {
        super(message);
    }
}
