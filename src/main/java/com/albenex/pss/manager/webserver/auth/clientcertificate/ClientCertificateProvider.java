package com.albenex.pss.manager.webserver.auth.clientcertificate;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Gives the client certificate chain a request was made with, leaf first.
 */
public interface ClientCertificateProvider {
    List<X509Certificate> getCertificates(HttpServletRequest request);
}
