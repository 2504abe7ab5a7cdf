package com.albenex.pss.manager.logic.certificates.importer;

/**
 * Thrown when an uploaded certificate file is not suitable for import; the reason names the UI message.
 */
public class CertificateImportException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Why an import was refused; the name is appended to the "errorCertificateImport" message key. */
    public enum CertificateImportExceptionReason {
        FILE_PARSE_FAIL,
        NO_CERTIFICATES,
        NO_ROOT,
        DUPLICATE,
        EXPIRED,
        NOT_CA,
        VALIDITY_TOO_LONG,
        INVALID_CHAIN,
        NO_PRIVATE_KEY
    }

    private final CertificateImportExceptionReason reason;

    public CertificateImportException(CertificateImportExceptionReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public CertificateImportExceptionReason getReason() {
        return reason;
    }
}
