package com.albenex.pss.manager.logic.device;

/**
 * Thrown when a device cannot be added or assigned because no device licence is free.
 */
public class DeviceLicenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceLicenceException(String message) {
        super(message);
    }
}
