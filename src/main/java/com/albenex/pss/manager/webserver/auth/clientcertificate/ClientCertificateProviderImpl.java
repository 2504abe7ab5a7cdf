package com.albenex.pss.manager.webserver.auth.clientcertificate;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Reads the client certificate chain the servlet container put on the request after the TLS
 * handshake. An empty list means none was sent.
 */
public class ClientCertificateProviderImpl implements ClientCertificateProvider {

    public static final String CERTIFICATE_ATTRIBUTE = "jakarta.servlet.request.X509Certificate";

    @Override
    public List<X509Certificate> getCertificates(HttpServletRequest request) {
        Object attribute = request.getAttribute(CERTIFICATE_ATTRIBUTE);
        if (attribute instanceof X509Certificate[] certificates) {
            return List.of(certificates);
        }
        return List.of();
    }
}
