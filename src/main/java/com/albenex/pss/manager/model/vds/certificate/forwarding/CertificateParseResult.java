/*
 * Carries either a parsed certificate or an error message: success leaves the message null, and
 * failure leaves the certificate null.
 */
package com.albenex.pss.manager.model.vds.certificate.forwarding;

import java.security.cert.X509Certificate;

/**
 * The outcome of parsing a forwarded client certificate: the certificate, or why it failed.
 */
public final class CertificateParseResult {

    private final X509Certificate result;
    private final String error;

    private CertificateParseResult(X509Certificate result, String error) {
        this.result = result;
        this.error = error;
    }

    public static CertificateParseResult success(X509Certificate certificate) {
        return new CertificateParseResult(certificate, null);
    }

    public static CertificateParseResult failure(String error) {
        return new CertificateParseResult(null, error);
    }

    /**
     * Judged by the certificate alone, so a failure still reports false when its message is null,
     * as when an exception had no message.
     */
    public boolean isSuccess() {
        return result != null;
    }

    public X509Certificate getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
