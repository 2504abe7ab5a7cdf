/*
 * Turns stored certificates into the DTOs returned by the web API, checks a CA-creation request
 * before it is used, and builds management services for the VM CA and footage-signing CA types.
 * Both DTO builders decode the stored certificate bytes and read the subject and issuer names from
 * them. A decode failure is logged and still yields a DTO with the name fields left null, rather
 * than an exception.
 */
package com.albenex.pss.manager.logic.certificates.common;

import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertAllowedActions;
import com.albenex.pss.manager.logic.certificates.VmCertAllowedActions;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.manager.webserver.api.dto.TrustedTimestampCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateWebRequestHelper {

  private static final Log LOG = Log.makeLog();

  public VmCertificateAdto createCertificateAdtoFromStoredCertificate(PssVisit visit, StoredCertificate sc,
      CertActiveState activeState, List<VmCertificateAdto> chain, StoredCertificateType storedCertificateType) {
    // Allowed actions depend only on the visit and active state, so they are built before parsing
    // and appear in both the success and the failure DTO.
    VmCertAllowedActions allowedActions = new VmCertAllowedActions(visit, activeState);
    try {
      X509Certificate parsedCert = CertificateUtil.decodeCert(sc.getCertificate());
      X500Name subject = new JcaX509CertificateHolder(parsedCert).getSubject();
      VmCertificateDistinguishedNameAdto subjectAdto = CertificateUtil.convertX500NameToSubjectAdto(subject);
      // The issuer ID comes from the stored issuer link, not from the certificate, and is null for
      // a record with no linked issuer.
      Long issuerId = (sc.getIssuer() == null) ? null : sc.getIssuer().getId();

      X500Name issuer = new JcaX509CertificateHolder(parsedCert).getIssuer();
      VmCertificateDistinguishedNameAdto issuerAdto = null;
      if (issuer != null) {
        issuerAdto = CertificateUtil.convertX500NameToSubjectAdto(issuer);
      }

      // Self-signed is decided by comparing the subject and issuer X500Names taken from the
      // certificate itself.
      return new VmCertificateAdto(sc, subjectAdto, issuerId, issuerAdto, ObjectUtil.areEqual(subject, issuer),
          activeState, allowedActions.asString(), chain, storedCertificateType);

    } catch (GeneralSecurityException e) {
      LOG.error(e, "Unable to parse stored certificate bytes for certificate %s [%s]", sc.getThumbprint(),
          sc.getId());
      // On a parse failure the subject, issuer ID, issuer and chain are all null and self-signed
      // is false, while the stored record, active state and allowed actions are kept.
      return new VmCertificateAdto(sc, null, null, null, false, activeState, allowedActions.asString(), null,
          storedCertificateType);
    }
  }

  public TrustedTimestampCertificateAdto createTrustedTimestampCertificateAdtoFromStoredCertificate(PssVisit visit,
      StoredCertificate sc) {
    Long id = sc.getId();
    StoredCertificateType type = StoredCertificateType.TRUSTED_TIMESTAMP_CA;
    String thumbprint = sc.getThumbprint();
    Instant creationTime = sc.getRecordCreatedDate();
    Instant validFrom = sc.getCreatedDate();
    Instant validTo = sc.getExpiryDate();
    // Expiry is judged from the stored expiry date against the current time, not from the decoded
    // certificate, so it is set even when parsing fails.
    boolean isExpired = validTo.isBefore(DateUtil.getInstantMs());
    VmCertificateDistinguishedNameAdto subject;
    VmCertificateDistinguishedNameAdto issuer;
    boolean selfSigned = false;

    TrustedTimestampCertAllowedActions allowedActions = new TrustedTimestampCertAllowedActions(visit);

    try {
      JcaX509CertificateHolder certificateHolder = new JcaX509CertificateHolder(
          CertificateUtil.decodeCert(sc.getCertificate()));
      subject = CertificateUtil.convertX500NameToSubjectAdto(certificateHolder.getSubject());
      issuer = CertificateUtil.convertX500NameToSubjectAdto(certificateHolder.getIssuer());
      // Here self-signed compares the converted subject and issuer DTOs, and it stays false if
      // decoding throws.
      selfSigned = ObjectUtil.areEqual(subject, issuer);

    } catch (GeneralSecurityException e) {
      subject = null;
      issuer = null;
      LOG.error(e,
          "Failed to parse stored certificate bytes for TrustedTimestamp certificate with thumbprint %s and ID %s",
          sc.getThumbprint(), sc.getId());
    }

    return new TrustedTimestampCertificateAdto(id, type, thumbprint, creationTime, validFrom, validTo, isExpired,
        selfSigned, subject, issuer, allowedActions.asString());
  }

  /**
   * Checks run in order and the first failure throws a bad-request error; the subject null check
   * must come first because every later step dereferences it.
   */
  public void sanitiseAndVerifyCreateAdto(VmCaCreateAdto adto) {
    if (adto.subject == null) {
      throw PssResource.badRequest("Request requires a subject");
    }
    // Mutates the request in place: blank or whitespace-only name fields become null, so a common
    // name of only spaces is rejected while an empty org or org unit is accepted as null.
    adto.subject.commonName = StringUtil.trimToNull(adto.subject.commonName);
    adto.subject.org = StringUtil.trimToNull(adto.subject.org);
    adto.subject.orgUnit = StringUtil.trimToNull(adto.subject.orgUnit);
    if (adto.subject.commonName == null) {
      throw PssResource.badRequest("Request subject requires a common name");
    }
    if (adto.expiryDate == null) {
      throw PssResource.badRequest("Request requires an expiry date");
    }
    // An expiry exactly equal to the current instant is not before it and so passes; only strictly
    // past dates are rejected.
    if (adto.expiryDate.isBefore(DateUtil.getInstantMs())) {
      throw PssResource.badRequest("Request expiry date is in the past");
    }
  }

  /**
   * Each call builds a new service with a new database context provider over the given logic; the
   * two builders differ only in certificate type and the certificate logic passed.
   */
  public CertificateAuthorityManagementService buildManagementServiceForVmCa(Logic logic) {
    return new CertificateAuthorityManagementService(StoredCertificateType.VMA_CA,
        new PssDatabaseContextProviderImpl(logic), logic.certificateLogic().vmCertLogic());
  }

  public CertificateAuthorityManagementService buildManagementServiceForFootageSigning(Logic logic) {
    return new CertificateAuthorityManagementService(StoredCertificateType.FOOTAGE_SIGNING_CA,
        new PssDatabaseContextProviderImpl(logic), logic.certificateLogic().footageSigningCertLogic());
  }

}
