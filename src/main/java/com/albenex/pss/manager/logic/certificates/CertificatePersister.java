/*
 * Writes a batch of stored certificates and their private keys through one context and then
 * commits. A withdrawn certificate is reinstated, a transient certificate is saved and any other
 * certificate is updated. A private key is written only when it is transient. The cleanup callback
 * receives the same list before the commit, so its changes are part of the same transaction.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.function.BiConsumer;

public class CertificatePersister {
  private static final Log LOG = Log.makeLog();
  private final PssHibernateThreadContext ctxt;
  /**
   * Receives the context and the full batch after every certificate has been written.
   */
  private final BiConsumer<PssHibernateThreadContext, List<StoredCertificate>> cleanupDb;

  public CertificatePersister(PssHibernateThreadContext ctxt,
      BiConsumer<PssHibernateThreadContext, List<StoredCertificate>> cleanupDb) {
    this.ctxt = ctxt;
    this.cleanupDb = cleanupDb;
  }

  public void persistCertificates(List<StoredCertificate> certificates) {
    for (StoredCertificate certificate : certificates) {
      LOG.info("%s: %s", certificate.getThumbprint(), certificate.isIssuing());
      persistStoredCertificate(certificate);
      StoredPrivateKey privateKey = certificate.getPrivateKey();
      if (privateKey != null) {
        persistPrivateKey(privateKey);
      }
    }
    // Cleanup runs after all saves and before the commit, so a failure in it means nothing is
    // committed by this call.
    cleanupDb.accept(ctxt, certificates);
    ctxt.commit();
  }


  private void persistStoredCertificate(StoredCertificate certificate) {
    if (certificate.getWithdrawnDate() != null) {
      LOG.info("Certificate '%s' was withdrawn on %s, restoring", certificate.getThumbprint(),
          certificate.getWithdrawnDate());
      certificate.setWithdrawnDate(null);
    }
    if (certificate.isTransient()) {
      ctxt.db.certificates.save(certificate);
    } else {
      ctxt.db.certificates.update(certificate);
    }
  }


  private void persistPrivateKey(StoredPrivateKey privateKey) {
    // Keys that are already persistent are not updated.
    if (privateKey.isTransient()) {
      ctxt.db.privateKeys.save(privateKey);
    }
  }

}
