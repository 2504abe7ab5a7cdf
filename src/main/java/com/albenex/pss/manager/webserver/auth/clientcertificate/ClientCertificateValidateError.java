package com.albenex.pss.manager.webserver.auth.clientcertificate;

/**
 * Why a client certificate chain failed validation.
 */
public enum ClientCertificateValidateError {
    CERTIFICATE_EXPIRED,
    CERTIFICATE_NOT_YET_VALID,
    CERTIFICATE_INVALID,
    CERTIFICATE_CHAIN_INVALID
}
