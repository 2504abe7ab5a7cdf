package com.albenex.pss.manager.model;

/**
 * Storing a device broke a database constraint (for example a device id that is already taken).
 */
public class DeviceConstraintViolationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeviceConstraintViolationException(String message) {
        super(message);
    }
}
