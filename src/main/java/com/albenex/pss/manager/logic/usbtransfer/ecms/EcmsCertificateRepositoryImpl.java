/*
 * Persists the ECMS client certificate so that only the newest one is kept. Within one context
 * taken from the supplier, save deletes each stored ECMS_CLIENT certificate and audits each
 * deletion with its serial number, subject and issuer. It then stores the new certificate with its
 * issuer, audits the creation and commits. Try-with-resources closes the context whether or not
 * the commit is reached.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Supplier;

/**
 * Component used for persisting certificates related to ECMS client integrations
 */
public class EcmsCertificateRepositoryImpl implements EcmsCertificateRepository {

    private final AuditLogic auditLogic;
    private final Supplier<PssHibernateThreadContext> pssContextSupplier;

    public EcmsCertificateRepositoryImpl(AuditLogic auditLogic, Supplier<PssHibernateThreadContext> pssContextSupplier) {
        this.auditLogic = auditLogic;
        this.pssContextSupplier = pssContextSupplier;
    }

    @Override
    public void save(X509Certificate clientCertificate, StoredCertificate issuerCertificate) throws GeneralSecurityException {
        try (PssHibernateThreadContext context = pssContextSupplier.get()) {
            // A null result is handled like an empty list: nothing is deleted.
            final List<StoredCertificate> oldCertificates = context.db.certificates.findAll(StoredCertificateType.ECMS_CLIENT);
            if (oldCertificates != null) {
                // there can be only one!
                for (final StoredCertificate oldCertificate : oldCertificates) {
                    // Old certificates are decoded only to read their audit fields. An exception
                    // from decoding leaves save before commit, and the context is closed without
                    // committing.
                    final X509Certificate oldX509 = CertificateUtil.decodeCert(oldCertificate.getCertificate());
                    auditLogic.logAudit(
                            AuditEntryBuilder.create(AuditSession.SYSTEM),
                            AuditTemplateType.VMA_APP_CLIENT_CERT_DELETED,
                            oldX509.getSerialNumber(),
                            oldX509.getSubjectX500Principal(),
                            oldX509.getIssuerX500Principal());

                    context.db.certificates.delete(oldCertificate);
                }
            }

            // The new record is built only after every old ECMS_CLIENT record has been deleted.
            // This keeps at most one such record in this context.
            final StoredCertificate sc = new StoredCertificate(StoredCertificateType.ECMS_CLIENT, null, clientCertificate, null, issuerCertificate, false);
            context.db.certificates.save(sc);

            auditLogic.logAudit(
                    AuditEntryBuilder.create(AuditSession.SYSTEM),
                    AuditTemplateType.VMA_APP_CLIENT_CERT_CREATED,
                    clientCertificate.getSerialNumber(),
                    clientCertificate.getSubjectX500Principal(),
                    clientCertificate.getIssuerX500Principal());
            // Commit is the last step, so the deletions and the new record are committed together,
            // after both kinds of audit entry have been logged.
            context.commit();
        }
    }
}
