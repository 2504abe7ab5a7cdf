package com.albenex.pss.manager.logic.usbtransfer.http;

/**
 * A failed request to the evidence management client service.
 */
public class EcmsClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public EcmsClientException(String message) {
        super(message);
    }

    public EcmsClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
