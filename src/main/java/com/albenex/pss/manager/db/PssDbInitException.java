/*
 * Failure to set up, start or upgrade the database server, or to prepare what it needs on disk.
 */
package com.albenex.pss.manager.db;

public class PssDbInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public PssDbInitException(String message) {
        super(message);
    }

    public PssDbInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
