package com.albenex.pss.manager.logic.certificates;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The contents of a PKCS#12 file: the certificate chain (leaf first) and the leaf's private key.
 */
public class CertificateChainWithKey {

    public final List<X509Certificate> certificates;

    public final PrivateKey privateKey;

    public CertificateChainWithKey(List<X509Certificate> certificates, PrivateKey privateKey) {
        this.certificates = certificates;
        this.privateKey = privateKey;
    }
}
