/*
 * Manages the footage signing CA: it creates self-signed roots, imports certificates, gets site
 * intermediates signed through a CVM, and builds key specs for sites and devices. A live
 * certificate cache tracks the active and issuing CA, and a trust anchor cache holds the trusted
 * certificates. Every change that alters them registers on-commit callbacks on the database
 * context, so caches are cleared and configuration-change events fire only after the transaction
 * commits. Installing a new active root always goes through replaceActiveTrustRoot, which strips
 * the private key and issuing flag from the previous live roots. Certificate-authority deletion
 * callbacks write audit entries and clear the same caches.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.BaseCertificateAuthorityLogic.SendCsrFunc;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateHelper;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;
import com.albenex.pss.manager.logic.certificates.csrgeneration.KeySpecGenerationException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportResult;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportService;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImporterFactory;
import com.albenex.pss.manager.logic.certificates.importer.CertificateVerifier;
import com.albenex.pss.manager.logic.certificates.importer.ImportType;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementListener;
import com.albenex.pss.manager.logic.certificates.signing.CsrParser;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerAuditHandler;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerAuditHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerDbHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.DeviceCertificateSigningInfoProvider;
import com.albenex.pss.manager.logic.certificates.signing.KeyExtensionVerifier;
import com.albenex.pss.manager.logic.certificates.signing.LocalCsrSigningHandlerFactory;
import com.albenex.pss.manager.logic.certificates.signing.X500NameVerifier;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class FootageSigningCertLogic extends BaseLogic
    implements CertificateAuthorityManagementListener {
  private static final Log LOG = Log.makeLog();
  /**
   * Encrypts private keys before they are stored. canSignCertificatesRightNow also checks it is
   * usable.
   */
  private final KeyEncryptor keyEncryptor;

  /** Cache of the live (active and issuing) footage signing CA certificates */
  private final LiveCertificateCache liveCertificateCache;

  /**
   * Cleared by clearCachedTrustAnchors whenever trusted footage CA rows may have changed.
   */
  private final TrustAnchorCache trustAnchorCache;
  private final GenerateKeySpecProviderFactory generateKeySpecProviderFactory;

  protected FootageSigningCertLogic(
      Logic logic,
      PssServerListenerSet listeners,
      KeyEncryptor keyEncryptor,
      LiveCertificateCache liveCertificateCache,
      TrustAnchorCache trustAnchorCache,
      GenerateKeySpecProviderFactory generateKeySpecProviderFactory) {
    super(logic, listeners);
    this.keyEncryptor = keyEncryptor;
    this.liveCertificateCache = liveCertificateCache;
    this.trustAnchorCache = trustAnchorCache;
    this.generateKeySpecProviderFactory = generateKeySpecProviderFactory;
  }

  /**
   * @return the PKIX TrustAnchor objects representing the trusted footage signing CA certs.
   */
  public Set<TrustAnchor> getTrustAnchors() {
    return trustAnchorCache.get();
  }

  /**
   * Creates a new self-signed Root CA and sets it to be the new 'active' trust root.
   */
  public StoredCertificate createRootCA(
      VmCertificateDistinguishedNameAdto subject, Instant expiryDate, AuditSession auditSession)
      throws CertificateCreateException {
    // The context supplier defers getContext until the helper needs a database context.
    CertificateCreateHelper helper = new CertificateCreateHelper(() -> logic.getContext(), keyEncryptor);

    X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);

    // The new certificate is valid from now, in milliseconds, until the caller's expiryDate.
    Instant start = DateUtil.getInstantMs();
    KeyPairWithCertificate keyPairWithCert =
        helper.generateKeyPairAndSelfSingedCertificate(x500Name, start, expiryDate);

    logic
        .auditLogic()
        .logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.FOOTAGE_SIGNING_CERT_CREATED_MANUAL,
            x500Name);

    StoredCertificate certificateForDb =
        helper.getCertificateToStoreInDb(
            keyPairWithCert, StoredCertificateType.FOOTAGE_SIGNING_CA, null, null);
    // The first callback is a no-op. createCertOnCommit runs for each saved certificate, so a new
    // root always replaces the old active one.
    helper.saveCertificateAndKeyPairInDb(
        List.of(certificateForDb), (ctxt, sc) -> {}, this::createCertOnCommit);

    return certificateForDb;
  }

  /**
   * Fires the trust anchors changed event only once the helper's context commits, after the old
   * roots have been demoted.
   */
  private void createCertOnCommit(PssHibernateThreadContext ctxt, StoredCertificate certificate) {
    replaceActiveTrustRoot(certificate);
    ctxt.onCommit(this::fireTrustAnchorsChanged);
  }

  /**
   * Demotes every certificate returned for newCert, then commits. The certificate rows stay, and
   * only their private keys and issuing flags are removed.
   */
  private void replaceActiveTrustRoot(StoredCertificate newCert) {
    try (PssHibernateThreadContext ctxt = getContext()) {
      List<StoredCertificate> oldTrustRoot =
          ctxt.db.certificates.findOldLiveTrustRoot(
              newCert, StoredCertificateType.FOOTAGE_SIGNING_CA);

      for (StoredCertificate sc : oldTrustRoot) {
        StoredPrivateKey spk = sc.getPrivateKey();
        // The key row is deleted first and the reference is then set to null, so the updated
        // certificate does not point at a deleted key.
        ctxt.db.privateKeys.delete(spk);
        sc.setPrivateKey(null);
        sc.setIssuing(false);
        ctxt.db.certificates.update(sc);
      }

      // The live cache is cleared after commit so the next getIssuing reloads from the database
      // and sees the new root. Listeners are told only once the change is durable.
      ctxt.onCommit(
          () -> {
            liveCertificateCache.clear();
            fireActiveTrustRootChanged();
          });
      ctxt.commit();
    }
  }

  /**
   * Synchronized, so imports cannot run at the same time as other synchronized changes on this
   * object.
   */
  public synchronized StoredCertificate importCertificate(
      boolean dryRun, byte[] certificateBytes, String password, AuditSession auditSession)
      throws GeneralSecurityException,
          ScrambleKeyMissingException,
          CertificateImportException {

    // Verification uses the trust anchors cached at call time and the maximum certificate length
    // from init settings in days.
    CertificateVerifier certificateVerifier =
        new CertificateVerifier(
            "footage signing",
            Duration.ofDays(
                logic.getInitSettings().getFootageSigningCaCertificateLengthDays()),
            getTrustAnchors());

    CertificateImportResult result;
    // Process within same transaction
    try (PssHibernateThreadContext ctxt = this.getContext()) {
      CertificateImporterFactory certificateImporterFactory =
          new CertificateImporterFactory(
              certificateVerifier,
              StoredCertificateType.FOOTAGE_SIGNING_CA,
              keyEncryptor,
              password,
              ctxt);
      CertificateImportService certificateImportService =
          new CertificateImportService(certificateImporterFactory, ctxt);
      // tryImport runs even in a dry run, so a dry run still parses and verifies the bytes but
      // persists nothing and writes no audit.
      result = certificateImportService.tryImport(certificateBytes);
      if (!dryRun) {
        certificateImportService.processAndPersist(result, (ctx, sc) -> {});
        ctxt.onCommit(this::clearCachedTrustAnchors); // Things using the trust anchors have
        // changed

        if (result.importType() == ImportType.ACTIVE_CA) {
          // Only an ACTIVE_CA import, the kind that carries a private key, makes its first
          // certificate the new active root.
          replaceActiveTrustRoot(result.certificates().getFirst());
        }
      }
      ctxt.commit();
    }

    // Audit outside db tx
    if (!dryRun) {
      logic.auditLogic().log(new AuditEntryBuilder().withAuditSession(auditSession), getAuditInfo(result));
    }

    // In a dry run this returns the parsed but unsaved certificate.
    return result.certificates().getFirst();
  }

  /**
   * Picks a template from chain length and key presence. Example: a 3-certificate chain without a
   * key gives WITH_CHAIN with args [3, subject]. A single certificate with a key gives
   * WITH_PRV_KEY with args [subject].
   */
  private AuditTemplateTypeWithArgs getAuditInfo(CertificateImportResult importResult) {
    ArrayList<Object> args = new ArrayList<>();
    int chainLength = importResult.certificates().size();
    boolean hasPrivateKey = importResult.importType() == ImportType.ACTIVE_CA;
    boolean hasChain = chainLength > 1;

    AuditTemplateType type;
    if (hasChain) {
      args.add(chainLength);
      if (hasPrivateKey) {
        type = AuditTemplateType.FOOTAGE_SIGNING_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT;
      } else {
        type = AuditTemplateType.FOOTAGE_SIGNING_CERT_IMPORTED_WITH_CHAIN;
      }
    } else {
      if (hasPrivateKey) {
        type = AuditTemplateType.FOOTAGE_SIGNING_CERT_IMPORTED_WITH_PRV_KEY;
      } else {
        type = AuditTemplateType.FOOTAGE_SIGNING_CERT_IMPORTED;
      }
    }

    args.add(importResult.subjectName());

    return new AuditTemplateTypeWithArgs(type, args);
  }

  /** Generates a GenerateKeySpecAdto for a site's footage signing intermediate certificate */
  public GenerateKeySpecAdto createSiteCertCreationSpec(VdsSiteController site) {
    GenerateKeySpecProvider generateKeySpecProvider =
        generateKeySpecProviderFactory.createForFootageSigningIntermediate(site);
    try {
      return generateKeySpecProvider.generate();
    } catch (KeySpecGenerationException e) {
      LOG.error(e, "Failed to generate site key spec for %s", site.getName());
      throw new Error(e);
    }
  }

  /**
   * Sends a CSR built from the key spec (via 'sendCsrFunc') to a CVM and stores the returned
   * signed certificate and its chain as the new active footage signing CA.
   */
  public void createSiteCertFromCvmKeySpec(GenerateKeySpecAdto keySpec, SendCsrFunc sendCsrFunc)
      throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException,
          Transport.TransportException, ScrambleKeyMissingException {
    KeyPair keyPair = CertificateUtil.createKeyPair();
    PKCS10CertificationRequest csr =
        CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap, keyPair);
    var adto = new VdsSiteCsrAdto();
    adto.csr = CertificateUtil.certToPem(csr.getEncoded());
    LOG.info("Sending footage signing CA creation request to CVM");
    VdsResponse r = sendCsrFunc.sendCsr(adto);

    // A rejected request is only logged: nothing is stored and the caller gets no exception.
    if (!r.isOk()) {
      LOG.info("Error creating footage signing CA via CVM %s", r);
      return;
    }

    List<X509Certificate> certificateChain =
        CertificateAuthorityLogicHelper.extractX509ChainFromCvmCertificateAdto(r);
    // The chain is ordered with the newly signed site certificate first.
    X509Certificate signedCertificate = certificateChain.getFirst();

    LOG.info(
        "Storing site footage signing CA cert subject:%s issuer:%s",
        signedCertificate.getSubjectX500Principal(), signedCertificate.getIssuerX500Principal());
    logic
        .auditLogic()
        .logAudit(
            new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM),
            AuditTemplateType.FOOTAGE_SIGNING_CERT_CREATED_AUTO);

    StoredPrivateKey spk;
    StoredCertificate sc;
    try {
      spk =
          new StoredPrivateKey(
              StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());
      sc =
          new StoredCertificate(
              StoredCertificateType.FOOTAGE_SIGNING_CA,
              null,
              signedCertificate,
              spk,
              null,
              true);
    } catch (EncryptionKeyException | EncryptionFailureException e) {
      throw new GeneralSecurityException("Error during encryption of the private key", e);
    }

    // Only the database work holds the lock. The CSR round trip to the CVM runs without it.
    synchronized (this) {
      try (PssHibernateThreadContext ctxt = this.getContext()) {
        ctxt.db.privateKeys.save(spk);
        ctxt.db.certificates.save(sc);

        CertificateChainImporter chainImporter =
            new CertificateChainImporter(
                StoredCertificateType.FOOTAGE_SIGNING_CA, this::fireTrustAnchorsChanged);
        // Stores the remaining chain certificates. The importer fires the trust anchors changed
        // event through the callback given above.
        chainImporter.importChain(ctxt, sc, certificateChain);

        ctxt.onCommit(this::clearCachedTrustAnchors);

        replaceActiveTrustRoot(sc); // This also fires the active trust root changed event on
        // commit.
        ctxt.commit();
      }
    }
  }

  /**
   * Imports CVM trust root metadata. The predicate tells the importer a certificate is inactive
   * when the live cache reports INACTIVE for it. Trust anchors are cleared on commit only when the
   * importer reports a change.
   */
  void importCvmMetadata(CertificateConfigurationMetadata certificateMetadata)
      throws GeneralSecurityException {
    try (PssHibernateThreadContext ctxt = this.getContext()) {
      CaMetadataImporter importer =
          new CaMetadataImporter(
              ctxt,
              StoredCertificateType.FOOTAGE_SIGNING_CA,
              (cert) -> liveCertificateCache.getActiveFor(cert) == CertActiveState.INACTIVE);
      boolean trustRootsChanged = importer.importMetadata(certificateMetadata.getVmCaTrustRoots());
      if (trustRootsChanged) {
        ctxt.onCommit(this::clearCachedTrustAnchors);
      }
      ctxt.commit();
    }
  }

  /**
   * Tells listeners the set of trusted footage signing certificates changed.
   */
  protected void fireTrustAnchorsChanged() {
    var cci = new ConfigChangeInfo();
    cci.footageSigningTrustAnchorsChanged = true;
    listeners.fireConfigurationChanged(cci);
  }

  /**
   * Tells listeners which footage CA is active has changed.
   */
  protected void fireActiveTrustRootChanged() {
    var cci = new ConfigChangeInfo();
    cci.activeFootageSigningCaChanged = true;
    listeners.fireConfigurationChanged(cci);
  }

  /**
   * All three conditions must hold: a usable key encryptor, an issuing certificate in the live
   * cache, and device footage signing enabled in settings. The cheaper checks run first.
   */
  public synchronized boolean canSignCertificatesRightNow() {
    if (!keyEncryptor.isKeyOk()) {
      return false;
    }
    if (this.liveCertificateCache.getIssuing() == null) {
      return false;
    }
    return getSettings().isDeviceFootageSigningEnabled();
  }

  /**
   * Also fires the trust anchors changed event, so every caller notifies listeners.
   */
  protected synchronized void clearCachedTrustAnchors() {
    this.trustAnchorCache.clear();
    fireTrustAnchorsChanged();
  }

  synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
    liveCertificateCache.cleanup(expiryThreshold);
  }

  public LiveCertificateCache getLiveCertificate() {
    return liveCertificateCache;
  }

  /** This also creates the CA Certificate */
  public StoredCertificateChain unitTest_ensureRootCertificateCreated()
      throws CertificateCreateException {
    var subject = new VmCertificateDistinguishedNameAdto();
    subject.commonName = "UnitTest auto CA";

    return StoredCertificateChain.from(
        createRootCA(subject, DateUtil.getInstantMs().plus(365, ChronoUnit.DAYS), AuditSession.SYSTEM));
  }

  /**
   * With the flag set, certificate rows are deleted. Otherwise only the private keys of footage
   * signing types are removed, and the certificates stay.
   */
  synchronized void deleteAllPrivateKeys(boolean deleteCertsForUnitTests) {
    try (PssHibernateThreadContext ctxt = this.getContext()) {
      if (deleteCertsForUnitTests) {
        ctxt.db.certificates.deleteAllOfType(StoredCertificateType.FOOTAGE_SIGNING_CERT_TYPES);
        ctxt.db.certificates.deleteAll();
      } else {
        ctxt.db.certificates.deletePrivateKeysForTypes(
            StoredCertificateType.FOOTAGE_SIGNING_CERT_TYPES, Collections.emptySet());
      }

      // Both caches are cleared only after commit, so readers never see cached entries for removed
      // keys.
      ctxt.onCommit(
          () -> {
            liveCertificateCache.clear();
            clearCachedTrustAnchors();
          });
      ctxt.commit();
    }
  }

  /**
   * Signs a device's footage signing CSR with the issuing footage signing CA, after checking it
   * against the key spec that was generated for the device: an unknown device, a CA that cannot
   * sign now, an empty or unparsable CSR, or a name or extension that differs from the spec is
   * refused. The signing is audited for the device and its location.
   */
  public StoredCertificateChain signDeviceFootageCertRequest(String did, String csrPem, GenerateKeySpecAdto keySpec)
      throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException,
          DecryptionFailureException, EncryptionKeyException {
    DeviceCertificateSigningInfoProvider.DeviceCertificateSigningInfo info =
        logic.dependencyResolver().getInstanceOf(DeviceCertificateSigningInfoProvider.class).get(did, true);
    if (info == null) {
      throw new GeneralSecurityException("Cannot sign footage certificate for unknown device " + did);
    }
    if (!canSignCertificatesRightNow()) {
      throw new GeneralSecurityException("Footage signing certificates cannot be signed now");
    }
    if (csrPem == null || csrPem.isEmpty()) {
      throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
    }
    PKCS10CertificationRequest csr = new CsrParser().parse(csrPem);
    new X500NameVerifier(keySpec.x500NameMap).verify(csr);
    new KeyExtensionVerifier(keySpec.extensionsMap).verify(csr);
    CsrSignerAuditHandler auditHandler = logic.dependencyResolver().getInstanceOf(CsrSignerAuditHandlerFactory.class)
        .getForFootageSigningDevice(info.device(), info.auditLocation());
    LocalCsrSigningHandlerFactory signingHandlerFactory = new LocalCsrSigningHandlerFactory(
        logic.dependencyResolver().getInstanceOf(CsrSignerDbHandlerFactory.class), new X509Decoder(), new PrivateKeyDecoder(), keyEncryptor);
    return signingHandlerFactory.get(liveCertificateCache, StoredCertificateType.DEVICE_FOOTAGE_SIGNING, auditHandler,
        Duration.ofDays(logic.getInitSettings().getDeviceFootageSigningCertificateLengthDays())).sign(csr);
  }

  /**
   * Generates a GenerateKeySpecAdto for a device certificate.
   */
  public GenerateKeySpecAdto createDeviceCertCreationSpec(String did, String serial) {
    GenerateKeySpecProvider generateKeySpecProvider =
        generateKeySpecProviderFactory.createForDevice(did, serial);
    try {
      return generateKeySpecProvider.generate();
    } catch (KeySpecGenerationException e) {
      LOG.error(e, "Failed to generate device key spec for %s", did);
      throw new Error(e);
    }
  }

  /**
   * Only writes the audit entry. Cache clearing happens separately in certificateDeletedOnCommit.
   */
  @Override
  public void certificateDeleted(String identifier, AuditSession auditSession) {
    logic
        .auditLogic()
        .logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.FOOTAGE_SIGNING_CERT_DELETED,
            identifier);
  }

  @Override
  public void certificateDeletedOnCommit() {
    liveCertificateCache.clear();
    clearCachedTrustAnchors();
  }

  @Override
  public void certificatesDeletedComplete(StoredCertificate certificate) {
    // Replicated certificate metadata is cleared only when the deleted certificate has no issuer.
    if (certificate.getIssuer() == null) {
      logic.certificateLogic().clearReplicatedCertificateMetadata();
    }
  }
}
