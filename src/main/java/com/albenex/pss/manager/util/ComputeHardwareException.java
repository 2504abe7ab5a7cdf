package com.albenex.pss.manager.util;

/**
 * Thrown when this computer's hardware id can't be worked out.
 */
public class ComputeHardwareException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComputeHardwareException(Throwable cause) {
        super(cause);
    }
}
