/*
 * Builds CaMetadataImporter instances whose inactivity rule asks the status checker's current VMCA
 * about each certificate. Only the state INACTIVE withdraws the certificate; every other state
 * keeps it.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificateType;

/** Creates a CaMetadataImporter. */
public class CaMetadataImporterFactory {
  private final VmcaStatusChecker vmcaStatusChecker;

  public CaMetadataImporterFactory(VmcaStatusChecker vmcaStatusChecker) {
    this.vmcaStatusChecker = vmcaStatusChecker;
  }


  public CaMetadataImporter create(PssHibernateThreadContext context, StoredCertificateType storedCertificateType) {
    return new CaMetadataImporter(
        context,
        storedCertificateType,
        cert -> vmcaStatusChecker.getVmca().getActiveFor(cert) == CertActiveState.INACTIVE
    );
  }
}
