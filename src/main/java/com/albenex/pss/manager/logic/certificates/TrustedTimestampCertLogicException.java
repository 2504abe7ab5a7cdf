package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException.CertificateImportExceptionReason;

/**
 * Thrown when a trusted timestamp certificate cannot be imported; carries the import reason if there was one.
 */
public class TrustedTimestampCertLogicException extends Exception {

    private static final long serialVersionUID = 1L;

    private final CertificateImportExceptionReason reason;

    public TrustedTimestampCertLogicException(String message, Throwable cause, CertificateImportExceptionReason reason) {
        super(message, cause);
        this.reason = reason;
    }

    /** The import reason, or null when the failure was not a refused import. */
    public CertificateImportExceptionReason getReason() {
        return reason;
    }
}
