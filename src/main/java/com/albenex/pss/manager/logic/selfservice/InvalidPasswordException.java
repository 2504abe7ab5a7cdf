package com.albenex.pss.manager.logic.selfservice;

/**
 * Thrown when a new password does not meet the password rules.
 */
public class InvalidPasswordException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPasswordException(String message) {
        super(message);
    }
}
