package com.albenex.pss.manager.logic.certificates.create;

/**
 * Thrown when a certificate or its key pair cannot be created.
 */
public class CertificateCreateException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateCreateException(String message) {
        super(message);
    }

    public CertificateCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
