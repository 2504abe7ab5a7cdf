/*
 * Stores a freshly signed certificate as a new StoredCertificate of the configured type, linked to
 * the configured issuer record, and returns it as a StoredCertificateChain. The type and issuer
 * are fixed per handler, and CsrSignerDbHandlerFactory builds one for each pairing. The save and
 * commit happen in a writable context that is closed before the chain is returned.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class CsrSignerDbHandler {

    private final PssDatabaseContextProvider databaseProvider;
    private final StoredCertificateType type;
    private final StoredCertificate issuer;

    public CsrSignerDbHandler(PssDatabaseContextProvider databaseProvider, StoredCertificateType type, StoredCertificate issuer) {
        this.databaseProvider = databaseProvider;
        this.type = type;
        this.issuer = issuer;
    }

    /**
     * Save a signed certificate to the store under the configured type
     */
    public StoredCertificateChain persistSignedCertificate(X509Certificate certificate) throws CertificateLogic.CertificateSigningException {

        try {

            StoredCertificateChain certificateChain;
            try (PssHibernateThreadContext ctxt = databaseProvider.getContext()) {

                // The issuing flag is false, so the stored certificate is not marked as one that
                // can issue others.
                StoredCertificate storedCertificate = new StoredCertificate(type, null, certificate, null, issuer, false);
                // The chain is built from the in-memory record before it is saved and committed.
                certificateChain = StoredCertificateChain.from(storedCertificate);

                ctxt.db.certificates.save(storedCertificate);

                ctxt.commit();
            }

            return certificateChain;

        } catch (CertificateEncodingException e) {
            // An encoding failure while the record or chain is built becomes a
            // CertificateSigningException that keeps the original message and cause.
            throw new CertificateLogic.CertificateSigningException("Failed to store encoded certificate after signing: " + e.getMessage(), e);
        }
    }
}
