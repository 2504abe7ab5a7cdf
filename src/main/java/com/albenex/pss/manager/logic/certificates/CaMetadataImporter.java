/*
 * Reconciles a list of CA metadata entries with the stored root certificates of one type. The
 * stored roots are loaded once, and each entry that has certificate text is matched by thumbprint.
 * A match in that list is kept and re-flagged, a withdrawn certificate found by thumbprint is
 * reinstated, and anything else is decoded and saved as new. Each matched certificate is removed
 * from the loaded list, so what remains afterwards was absent from the metadata and goes to the
 * inactive checker for withdrawal.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata.CaMetadata;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Function;

/** Import CA certificate metadata as stored certificates. */
public class CaMetadataImporter {
  private final PssHibernateThreadContext context;
  private final StoredCertificateType certificateType;
  /**
   * Decides for each leftover certificate whether it should be withdrawn; only a true result
   * stamps a withdrawn date.
   */
  private final Function<StoredCertificate, Boolean> inactiveChecker;

  /** Create importer. */
  public CaMetadataImporter(
      PssHibernateThreadContext context,
      StoredCertificateType certificateType,
      Function<StoredCertificate, Boolean> inactiveChecker) {
    this.context = context;
    this.certificateType = certificateType;
    this.inactiveChecker = inactiveChecker;
  }

  /** Import CA cert metadata.
   * Return true if the certificates were modified (added, restored from withdrawn, withdrawn). */
  public boolean importMetadata(List<CaMetadata> metadataItems) throws GeneralSecurityException {
    if (metadataItems == null) {
      return false;
    }
    boolean certificateChanged = false;
    // This list is changed during the loop, because updateExistingCertificate removes every match
    // from it. After the loop it holds only certificates that no entry named, which is what
    // purgeLocalCertificates relies on.
    List<StoredCertificate> storedCertificates = context.db.certificates.findAllRoot(certificateType, true);

    // Defaults to issuing true if this is the only cert in the metadata and no specific issuing
    // has been specified.
    boolean anyIssuing = metadataItems.stream().anyMatch(caMetadata -> caMetadata.issuing != null);
    // Example: one entry with a null issuing flag gives true, so that entry becomes issuing. Two
    // entries that both have null flags are both non-issuing. If any entry sets a flag, no entry
    // gets the default.
    boolean assumeAllIssuing = !anyIssuing && metadataItems.size() == 1;

    for (CaMetadata metadata : metadataItems) {
      // Entries without certificate text match nothing, so they cannot keep a stored certificate
      // from being purged.
      if (StringUtil.isEmpty(metadata.cert)) {
        continue;
      }
      String thumbprint = getThumbprint(metadata);
      StoredCertificate existingCertificate = storedCertificates.stream().filter(storedCertificate -> {
            return StringUtil.areEqual(thumbprint, storedCertificate.getThumbprint());
          }).findFirst().orElse(null);
      // A null issuing flag counts as false unless the single-entry default applies.
      boolean isIssuing = Boolean.TRUE == metadata.issuing || assumeAllIssuing;

      // Re-flagging an already active certificate returns false, so a change of type or issuing
      // flag alone is not reported as a change.
      if (existingCertificate != null) {
        // Make sure it has this certificate type
        certificateChanged |= updateExistingCertificate(storedCertificates, existingCertificate, isIssuing);
      } else {
        // There may be an existing cert which was withdrawn - activate that one
        existingCertificate = context.db.certificates.findByThumbprint(thumbprint);
        // A certificate found here is reinstated if withdrawn and given this type. It was not in
        // the loaded list, so the remove inside the update changes nothing, and it counts as a
        // change like a newly created one.
        if (existingCertificate != null) {
          updateExistingCertificate(storedCertificates, existingCertificate, isIssuing);
          certificateChanged = true;
        } else {
          createCertificate(metadata, isIssuing);
          certificateChanged = true;
        }
      }
    }

    // Remaining certs were not listed in the metadata - withdraw those reported as inactive
    certificateChanged |= purgeLocalCertificates(storedCertificates);

    // True if anything was created, reinstated, or withdrawn by the purge.
    return certificateChanged;
  }


  /**
   * Matching compares this value as a string with StoredCertificate.getThumbprint, so both must
   * use the same format.
   */
  protected String getThumbprint(CaMetadata metadata) {
    return CertificateUtil.createThumbprint(metadata.getCert());
  }


  protected X509Certificate toX509Certificate(CaMetadata metadata) throws GeneralSecurityException {
    return CertificateUtil.decodeCert(metadata.getCert());
  }


  /**
   * Returns true only when the certificate was withdrawn. In every case it clears the withdrawal,
   * adds the configured type, overwrites the issuing flag and removes the certificate from the
   * purge list.
   */
  private boolean updateExistingCertificate(List<StoredCertificate> existingCertificates,
      StoredCertificate certificate, boolean isIssuing) {
    boolean updated = certificate.getWithdrawnDate() != null;
    // Has to come back from withdrawn
    certificate.setWithdrawnDate(null);
    certificate.addType(certificateType);
    // Not eligible for deletion
    existingCertificates.remove(certificate);
    certificate.setIssuing(isIssuing);
    return updated;
  }


  private void createCertificate(CaMetadata metadata, boolean isIssuing) throws GeneralSecurityException {
    X509Certificate cert = toX509Certificate(metadata);
    StoredCertificate certificate = new StoredCertificate(certificateType, null, cert, null, null, isIssuing);
    context.db.certificates.save(certificate);
  }


  /**
   * Withdraws each remaining certificate that the checker reports as inactive, using the current
   * time in milliseconds, and reports whether any were withdrawn.
   */
  private boolean purgeLocalCertificates(List<StoredCertificate> certificates) {
    boolean updated = false;
    for (StoredCertificate certificate : certificates) {
      boolean isInactive = inactiveChecker.apply(certificate);
      if (isInactive) {
        updated = true;
        certificate.setWithdrawnDate(DateUtil.getInstantMs());
      }
    }
    return updated;
  }

}
