package com.albenex.pss.manager.model.vds;

/**
 * The web server side of the service (VDS) failed to start or work.
 */
public class VdsException extends Exception {

    private static final long serialVersionUID = 1L;

    public VdsException(String message, Throwable cause) {
        super(message, cause);
    }
}
