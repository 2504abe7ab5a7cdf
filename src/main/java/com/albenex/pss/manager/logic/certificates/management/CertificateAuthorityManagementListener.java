package com.albenex.pss.manager.logic.certificates.management;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.security.StoredCertificate;

/**
 * Told by the certificate authority management service about certificates it deletes: each one as
 * it goes, the commit, and the deleted certificate once the whole deletion is done.
 */
public interface CertificateAuthorityManagementListener {

    void certificateDeleted(String identifier, AuditSession auditSession);

    /** Runs when the deletion's transaction commits. */
    void certificateDeletedOnCommit();

    void certificatesDeletedComplete(StoredCertificate certificate);
}
