package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON answering the upload or import of a certificate authority: how it went, and the
 * certificate that was read.
 */
public class CertificateImportResultAdto {

    /** How an upload or import went. */
    public enum CertificateUploadResult {
        /** Imported. */
        SUCCESS,
        /** Read and checked, but not imported yet (a dry run). */
        SUCCESS_NOT_IMPORTED,
        /** The file is a key store that needs a password. */
        NEEDS_PASSWORD,
        /** The password given does not open the key store. */
        WRONG_PASSWORD,
        /** The file could not be read or imported. */
        FAIL
    }

    public CertificateUploadResult result;
    public VmCertificateAdto certificate;

    public CertificateImportResultAdto() {
    }
}
