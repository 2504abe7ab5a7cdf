package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Validates a client certificate chain (leaf first) against the trusted client roots.
 */
public interface ClientCertificateValidator {
    ClientCertificateValidateResult validate(List<X509Certificate> certificates);
}
