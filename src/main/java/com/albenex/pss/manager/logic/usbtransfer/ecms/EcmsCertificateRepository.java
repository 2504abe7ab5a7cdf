package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Persists the client certificate issued to the ECMS integration, replacing any earlier one.
 */
public interface EcmsCertificateRepository {

    void save(X509Certificate clientCertificate, StoredCertificate issuerCertificate) throws GeneralSecurityException;
}
