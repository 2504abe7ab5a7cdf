package com.albenex.pss.user.importer.tool.errors;

/**
 * A source cannot be read as configured.
 */
public class UserImportException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserImportException(String message) {
        super(message);
    }
}
