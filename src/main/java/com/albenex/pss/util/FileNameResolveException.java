package com.albenex.pss.util;

/**
 * Thrown when a file name given by a user can't be resolved safely inside its base folder.
 */
public class FileNameResolveException extends Exception {

    private static final long serialVersionUID = 1L;

    public FileNameResolveException(String message) {
        super(message);
    }

    public FileNameResolveException(String message, Throwable cause) {
        super(message, cause);
    }
}
