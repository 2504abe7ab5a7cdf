/*
 * Looks up and removes certificates of one configured StoredCertificateType through the database
 * context provider. fetch reads a single record in a read-only context and hides records that are
 * withdrawn or of another type. deleteCertificate first collects the certificate and everything it
 * issued, directly or indirectly, through getDescendants in its own read-only context. It then
 * opens a writable context to strip each collected record, reports each one to the listener as it
 * goes, registers a commit callback and notifies completion before committing.
 */
package com.albenex.pss.manager.logic.certificates.management;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class CertificateAuthorityManagementService {

    /**
     * Every operation checks against this type, and it is also the input to
     * StoredCertificateType.otherTypesToBeDelete when stripping records.
     */
    private final StoredCertificateType type;
    private final PssDatabaseContextProvider databaseProvider;
    private final CertificateAuthorityManagementListener listener;

    public CertificateAuthorityManagementService(StoredCertificateType type, PssDatabaseContextProvider databaseProvider, CertificateAuthorityManagementListener listener) {
        this.type = type;
        this.databaseProvider = databaseProvider;
        this.listener = listener;
    }

    public StoredCertificate fetch(long id) {
        try(PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(id);
            // A missing id, a withdrawn record (any non-null withdrawn date) and a record without
            // this service's type all return null, so callers cannot tell them apart.
            if (sc == null || sc.getWithdrawnDate() != null || !sc.isType(type)) {
                return null;
            }
            return sc;
        }
    }

    /**
     * Deletes the certificate and all its descendants: removes their types, issuing flag and private keys
     */
    public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
        // The guard runs before any database work, so a wrong-type certificate produces no audit
        // calls and no changes; only the root is checked, and descendants are stripped whatever
        // their own types.
        if (!certificate.isType(type)) {
            throw new Error("Invalid type of certificate for deletion");
        }

        // The set includes the root itself and is read in a read-only context that is closed
        // before the writable one below opens.
        Set<StoredCertificate> tree = getDescendants(certificate);

        try(PssHibernateThreadContext ctxt = databaseProvider.getContext()) {
            for (StoredCertificate sc : tree) {
                // Immediate audit
                String identifier;
                // The decoded subject name is preferred as the audit identifier; if the stored
                // bytes fail to decode, the thumbprint is reported instead, so the deletion is
                // still announced.
                try {
                    X509Certificate x509 = CertificateUtil.decodeCert(sc.getCertificate());
                    identifier = x509.getSubjectX500Principal().toString();
                } catch (GeneralSecurityException e) {
                    identifier = sc.getThumbprint();
                }
                listener.certificateDeleted(identifier, auditSession);

                // Remove types, issuing flag and private key
                Set<StoredCertificateType> typesToRemove = StoredCertificateType.otherTypesToBeDelete(type);
                // The set depends only on the service's type, so every certificate in the tree
                // loses the same types.
                for(StoredCertificateType t : typesToRemove) {
                    sc.removeType(t);
                }
                sc.setIssuing(false);
                sc.setPrivateKey(null);
                // Records are updated rather than removed, so they stay stored without these
                // types, the issuing flag or a private key.
                ctxt.db.certificates.update(sc);
            }

            // certificateDeletedOnCommit is queued to run on commit, while
            // certificatesDeletedComplete runs straight away, before commit.
            ctxt.onCommit(listener::certificateDeletedOnCommit);
            listener.certificatesDeletedComplete(certificate);
            ctxt.commit();
        }
    }

    /**
     * Breadth-first walk over the issued-by relation: if root A issued B and C, and B issued D,
     * the queue visits A, then B and C, then D, returning {A, B, C, D}. The result of the set's
     * add is the visited check, so a certificate reached twice is queued once, as far as
     * StoredCertificate equality recognises repeats.
     */
    public Set<StoredCertificate> getDescendants(StoredCertificate parent) {
        LinkedList<StoredCertificate> queue = new LinkedList<>();
        HashSet<StoredCertificate> certificates = new HashSet<>();

        // Add parent
        certificates.add(parent);
        queue.add(parent);

        // Get descendants
        try(PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
            StoredCertificate next;
            while((next = queue.poll()) != null) {
                for(StoredCertificate sc : ctxt.db.certificates.getIssuedBy(next)) {
                    if (certificates.add(sc)) {
                        queue.add(sc);
                    }
                }
            }
        }
        return certificates;
    }
}
