package com.albenex.pss.manager.auth;

/**
 * The operating system user running the service lacks a permission it needs.
 */
public class PermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public PermissionException(String message) {
        super(message);
    }
}
