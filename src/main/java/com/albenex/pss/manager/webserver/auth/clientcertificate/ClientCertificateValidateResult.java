package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;

/**
 * The outcome of validating a client certificate chain: the leaf certificate, whether it was
 * verified, and the error when it was not.
 */
public record ClientCertificateValidateResult(boolean verified, X509Certificate certificate, ClientCertificateValidateError error) {

    public static ClientCertificateValidateResult success(X509Certificate certificate) {
        return new ClientCertificateValidateResult(true, certificate, null);
    }

    public static ClientCertificateValidateResult failure(X509Certificate certificate, ClientCertificateValidateError error) {
        return new ClientCertificateValidateResult(false, certificate, error);
    }
}
