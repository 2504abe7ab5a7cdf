package com.albenex.pss.manager.logic.certificates.common;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

/**
 * A newly made key pair with the certificate issued for its public key.
 */
public record KeyPairWithCertificate(KeyPair keyPair, X509Certificate certificate) {
}
