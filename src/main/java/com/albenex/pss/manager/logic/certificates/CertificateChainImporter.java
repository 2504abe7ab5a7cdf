/*
 * Links the certificates of a chain as issuers, starting from a supplied leaf, and reads only
 * elements from index 1 upward. A certificate already stored under the same thumbprint is reused
 * and reinstated if withdrawn. Otherwise a new non-issuing stored certificate of the configured
 * type is created and saved. The commit callback is registered with the context whenever something
 * is saved or reinstated.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

/** Imports a certificate chain in association with an existing stored certificate. */
public class CertificateChainImporter {

  private final StoredCertificateType type;
  private final Runnable onCommit;

  /**
   * Create chain importer with a type and a runnable to call on commit.
   * The onCommit operation will be called on commit if changes were made to the database.
   */
  public CertificateChainImporter(StoredCertificateType type, Runnable onCommit) {
    this.type = type;
    this.onCommit = onCommit;
  }


  /**
   * Import the certificate chain starting from a stored certificate.
   * The runnable is called on commit if a certificate was saved or a withdrawn one reinstated.
   */
  public void importChain(PssHibernateThreadContext ctxt, StoredCertificate leaf,
      List<X509Certificate> chain) throws GeneralSecurityException {
    // An empty or single-element chain has no issuers to link, so nothing is stored and no
    // callback is registered.
    if (chain.size() <= 1) {
      return;
    }
    StoredCertificate last = leaf;
    for (int i = 1; i < chain.size(); i++) {
      X509Certificate certificate = chain.get(i);
      StoredCertificate sc = new StoredCertificate(type, null, certificate, null, null, false);

      boolean rootReinstated;
      StoredCertificate existing = ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
      if (existing != null) {
        // Reuse the stored certificate, reinstating it if it was withdrawn
        sc = existing;
        // True only when the stored match had been withdrawn; the next line then reinstates it.
        rootReinstated = sc.getWithdrawnDate() != null;
        sc.setWithdrawnDate(null);
        last.setIssuer(sc);
      } else {
        last.setIssuer(sc);
        rootReinstated = false;
        last = sc;
      }
      // In the new-certificate branch, last already points at the fresh transient record. In the
      // reuse branch it still points at the previous link, so a transient leaf is saved here as
      // well.
      if (last.isTransient() || rootReinstated) {
        // Registration happens once for each qualifying link, so one import can register the
        // callback several times.
        ctxt.onCommit(onCommit);
      }
      if (last.isTransient()) {
        ctxt.db.certificates.save(last);
      }
      // Advances so that the next certificate in the chain becomes this one's issuer.
      last = sc;
    }
  }
}
