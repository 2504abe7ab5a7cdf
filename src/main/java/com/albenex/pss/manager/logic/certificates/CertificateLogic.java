/*
 * Coordinates stored certificates and private keys. It takes the encryptors and the certificate
 * and key sub-logics from the supplied sets and passes metadata import, expiry cleanup and key
 * deletion on to them. It also turns stored chains into API transfer objects. A crypto-key reset
 * deletes the private keys under this object's lock, removes the key file, rechecks it and then
 * clears the replicated estate auth configuration.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.trustanchor.TrustAnchorsManager;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Holds logic for managing stored certificates and private keys.
 */
public class CertificateLogic extends BaseLogic {
  private static final Log LOG = Log.makeLog();
  /**
   * Delay before the first expiry check after construction.
   */
  private static final int CERT_FIRST_CHECK_SECONDS = 60;
  /**
   * Interval between later expiry checks; each run schedules the next one.
   */
  private static final int CHECK_CERT_HOURS = 12;
  /**
   * May be null. resetLocalCryptoKey and recheckLocalCryptoKey treat null like a key that is ok.
   */
  private final BaseKeyEncryptor coreKeyEncryptor;
  private final KeyEncryptor keyEncryptor;
  private final CompAppCertLogic compAppCertLogic;
  private final BleKeyLogic bleKeyLogic;
  private final FootageSigningCertLogic footageSigningCertLogic;
  private final VmCertLogic vmCertLogic;
  private final VmaCertLogic vmaCertLogic;
  private final TrustedTimestampCertLogic trustedTimestampCertLogic;
  private final KmsLogic kmsLogic;


  public CertificateLogic(Logic logic, PssServerListenerSet listeners, EncryptorSet encryptorSet,
      EncryptorSublogicSet sublogic) {
    super(logic, listeners);

    coreKeyEncryptor = encryptorSet.coreEncryptor();
    keyEncryptor = encryptorSet.keyEncryptor();

    compAppCertLogic = sublogic.compAppCertLogic();
    bleKeyLogic = sublogic.bleKeyLogic();
    footageSigningCertLogic = sublogic.footageSigningCertLogic();
    kmsLogic = sublogic.kmsLogic();
    vmCertLogic = sublogic.vmCertLogic();
    vmaCertLogic = sublogic.vmaCertLogic();
    trustedTimestampCertLogic = sublogic.trustedTimestampCertLogic();
    // Starts a single self-rescheduling chain of expiry checks for this instance.
    logic.scheduleLongTask(this::checkForCertificateExpiry, CERT_FIRST_CHECK_SECONDS, TimeUnit.SECONDS);
  }

  public KeyEncryptor getEncryptor() {
    return keyEncryptor;
  }

  public BaseKeyEncryptor getCoreEncryptor() {
    return coreKeyEncryptor;
  }


  public CompAppCertLogic compAppCertLogic() {
    return compAppCertLogic;
  }


  public BleKeyLogic bleKeyLogic() {
    return bleKeyLogic;
  }

  public FootageSigningCertLogic footageSigningCertLogic() {
    return footageSigningCertLogic;
  }

  public TrustedTimestampCertLogic trustedTimestampCertLogic() {
    return trustedTimestampCertLogic;
  }

  public VmCertLogic vmCertLogic() {
    return vmCertLogic;
  }

  public VmaCertLogic vmaCertLogic() {
    return vmaCertLogic;
  }

  /**
   * Only the comp app sub-logic is shut down here.
   */
  public void shutdown() {
    compAppCertLogic.shutdown();
  }


  /** Returns the replicatable root certificates for CVM replication. This will create them if
   * they have not already been created.
   */
  public List<StoredCertificate> getCertsForCvmReplication() throws GeneralSecurityException, ScrambleKeyMissingException,
      EncryptionKeyException {
    // Called first so that the query below can include any certificates it creates.
    compAppCertLogic.ensureCertsCreatedForCvmReplication();
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      return ctxt.db.certificates.getReplicatableRootCertificates();
    }
  }


  /** Returns the replicatable keys for CVM replication. This will create the estate BLE key if
   * it has not already been created.
   */
  public List<StoredPrivateKey> getKeysForCvmReplication() throws GeneralSecurityException, ScrambleKeyMissingException,
      EncryptionKeyException {
    // The result is discarded; the call is made only so that the key exists before the keys are
    // queried.
    bleKeyLogic.getEstateBleKey();
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      return ctxt.db.privateKeys.getReplicatableKeys();
    }
  }


  public void importCvmMetadata(CertificateConfigurationMetadata certificateMetadata)
      throws ScrambleKeyMissingException, GeneralSecurityException {
    // The imports run in order: comp app, footage signing, then both trust anchor types. The BLE
    // cache is cleared last, after all imports.
    compAppCertLogic.importCvmMetadata(certificateMetadata);
    footageSigningCertLogic.importCvmMetadata(certificateMetadata);
    importVmTrustAnchorsMetadata(certificateMetadata);
    bleKeyLogic.clearCache();
  }


  private void importVmTrustAnchorsMetadata(CertificateConfigurationMetadata certificateMetadata)
      throws GeneralSecurityException {
    // Each trust root type has its own manager, and both managers read the same metadata.
    for (StoredCertificateType certificateType : List.of(
        StoredCertificateType.SERVER_TRUST_ROOT, StoredCertificateType.CLIENT_TRUST_ROOT)) {
      TrustAnchorsManager manager = logic.getTrustAnchorManager(certificateType);
      manager.importCertificateMetadata(certificateMetadata);
    }
  }


  /** Cleanup expired certificates, using a threshold of 60 days before now.
   */
  public void cleanupExpiredCertificates() {
    Instant now = DateUtil.getInstant();
    // All three sub-logics receive the same threshold, 60 days before the current instant.
    Instant expiryThreshold = now.minus(60, ChronoUnit.DAYS);
    compAppCertLogic.cleanupExpiredCertificates(expiryThreshold);
    footageSigningCertLogic.cleanupExpiredCertificates(expiryThreshold);
    vmCertLogic.cleanupExpiredCertificates(expiryThreshold);
  }


  /** Call onComplete(true) immediately if there is no core encryptor or its key is ok. Otherwise delete the
   * stored keys and the key file, then call onComplete with whether the reset succeeded.
   */
  public void resetLocalCryptoKey(AuditSession as, Consumer<Boolean> onComplete) {
    // A null encryptor or a healthy key leaves nothing to reset, so success is reported at once,
    // with no audit entry.
    if (coreKeyEncryptor == null || coreKeyEncryptor.isKeyOk()) {
      onComplete.accept(true);
      return;
    }

    // The audit entry is written before the listeners are notified, so it is logged even if the
    // reset fails later.
    logic.auditLogic().logAudit(AuditEntryBuilder.create(as), AuditTemplateType.CRYPTO_KEY_RESET);
    // The reset work runs inside the callback given to the listeners, and onComplete is called
    // only from within it.
    listeners.fireCryptoKeyAboutToReset(() -> {
      boolean success = false;
      try {
        // Key deletion and key file removal hold the same monitor as deleteOrClearPrivateKeysAll,
        // which is reentrant here. The recheck and the metadata clearing run outside the lock.
        synchronized (this) {
          LOG.info("Deleting all stored certificates");
          // false keeps the certificates and affects only the private keys.
          deleteOrClearPrivateKeysAll(false);

          coreKeyEncryptor.deleteKeyFromDiskIfExists();
        }
        recheckLocalCryptoKey();
        clearReplicatedCertificateMetadata();
        success = true;
      } catch (Throwable t) {
        LOG.error(t, "Error resetting crypto key");
      }
      onComplete.accept(success);
    });
  }


  /** Recheck the core key file if the key is broken or missing, unless KMS is active.
   */
  public void recheckLocalCryptoKey() {
    // While KMS is active the local key file is never consulted.
    if (kmsLogic.isKmsActive()) {
      LOG.info("Skipping recheck of crypto key - KMS is active");
      return;
    }

    if (coreKeyEncryptor == null || coreKeyEncryptor.isKeyOk()) {
      return;
    }

    // Recovery listeners fire only when the recheck finds a usable key.
    if (coreKeyEncryptor.recheckKeyFile()) {
      LOG.info("Rechecking crypto key file - key now OK");
      listeners.fireCryptoKeyRecovered();
    } else {
      LOG.info("Rechecking crypto key file - key still broken/missing");
    }
  }


  /** Reset the replicated estate auth configuration and force a vault resync if it changed.
   */
  void clearReplicatedCertificateMetadata() {
    logic.replicationLogic().updateConfiguration((cfg, ctxt) -> {
      // The vault resync is queued for commit, and only if resetting estate auth reports a change.
      if (cfg.resetEstateAuth()) {
        ctxt.onCommit(() -> logic.getVdsClient().forceVaultResync(true));
      }
    });
  }


  private void checkForCertificateExpiry() {
    // On a node that is not the DB core the checks are skipped, and the next check is still
    // scheduled.
    if (!logic.gridLogic().isDbCore()) {
      logic.scheduleLongTask(this::checkForCertificateExpiry, CHECK_CERT_HOURS, TimeUnit.HOURS);
      return;
    }
    try {
      compAppCertLogic.checkForCertificateExpiry();
      vmCertLogic.checkForCertificateExpiry();
    } catch (GeneralSecurityException | ScrambleKeyMissingException | EncryptionKeyException e) {
      // Failures are logged, and the next check is still scheduled.
      LOG.warn("Error checking for certificate expiry - %s", e);
    }

    logic.scheduleLongTask(this::checkForCertificateExpiry, CHECK_CERT_HOURS, TimeUnit.HOURS);
  }


  /** Retrieve the certificate chain with the provided leaf id.
   */
  public StoredCertificateChain getCertificateChain(long certificateId) {
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
      return StoredCertificateChain.from(sc);
    }
  }


  public static class CertificateSigningException extends Exception {
    private static final long serialVersionUID = 4409404936438161872L;


    public CertificateSigningException(String message) {
      super(message);
    }


    public CertificateSigningException(String message, Exception cause) {
      super(message, cause);
    }

  }

  /** Used when fetching the private key. This may throw an exception if it can't be fetched. */
  public interface PrivateKeyFetcher {
    /**
     * Returns the raw private key bytes; mkCertAdto converts them to PEM.
     */
    byte[] get(StoredCertificate sg, StoredPrivateKey key) throws KeyInvalidException, EncryptionKeyException, DecryptionFailureException;
  }



  /** Delete all certs/keys and attempt to reload the core decryption key.
   */
  public void unitTest_deleteAll() {
    // true also deletes the certificates and throws an Error if any remain.
    deleteOrClearPrivateKeysAll(true);
    coreKeyEncryptor.recheckKeyFile();
  }


  /**
   * synchronized, so it shares the monitor with the block in resetLocalCryptoKey.
   */
  private synchronized void deleteOrClearPrivateKeysAll(boolean deleteCertsForUnitTests) {
    compAppCertLogic.deleteAll();
    bleKeyLogic.deleteAll();
    footageSigningCertLogic.deleteAllPrivateKeys(deleteCertsForUnitTests);
    vmCertLogic.deleteAllPrivateKeys(deleteCertsForUnitTests);

    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      // Key-encryptor check keys are removed after the sub-logics have cleared theirs.
      ctxt.db.privateKeys.deleteAllOfType(Set.of(StoredPrivateKeyType.KEY_ENCRYPTOR_CHECK));
      if (deleteCertsForUnitTests) {
        // This check runs only with the unit-test flag, and it fails with an Error rather than a
        // checked exception.
        if (!ctxt.db.certificates.findAll().isEmpty()) {
          throw new Error("Failed to delete all certificates");
        }
      }
    }
  }


  /** Makes an adto representation of the certificate, chain, and private key.
   */
  public X509CertificateAdto mkCertAdto(StoredCertificateChain certChain)
      throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
    // The default fetcher decrypts the key with the key encryptor.
    return mkCertAdto(certChain, getDefaultPrivateKeyFetcher());
  }


  /** Makes an adto representation of the certificate, chain, and private key.
   */
  public X509CertificateAdto mkCertAdto(StoredCertificateChain certChain, PrivateKeyFetcher privateKeyFetcher)
      throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
    X509CertificateAdto result = new X509CertificateAdto();

    StoredCertificate leafCert = certChain.getLeafCert();
    StoredPrivateKey spk = leafCert.getPrivateKey();
    // A leaf without a private key leaves the private key and algorithm fields unset.
    if (spk != null) {
      result.privateKeyAlgorithm = spk.getPrivateKeyAlgorithm();
      result.privateKey = CertificateUtil.keyToPem(privateKeyFetcher.get(leafCert, spk));
    }

    result.certificates = new ArrayList<>();
    // The certificates appear in the chain's iteration order, with every certificate of the chain
    // included.
    for (StoredCertificate cert : certChain.certs) {
      result.certificates.add(CertificateUtil.certToPem(cert.getCertificate()));
    }

    result.thumbprint = leafCert.getThumbprint();
    return result;
  }


  public PrivateKeyFetcher getDefaultPrivateKeyFetcher() {
    // The encryptor is captured once, when the fetcher is created.
    KeyEncryptor localKeyEncryptor = getLogic().certificateLogic().getEncryptor();
    // The certificate argument is ignored; only the key id and the scrambled bytes are used.
    return (cert, key) -> localKeyEncryptor.decryptBytes(key.getKeyId(), key.getScrambledPrivateKey());
  }


  /** Makes an adto representation of the trust anchor stored certificate.
   */
  public X509TrustAnchorAdto mkTrustAnchorAdto(StoredCertificate cert) {
    X509TrustAnchorAdto result = new X509TrustAnchorAdto();
    // Only the certificate PEM is set, with no chain and no key.
    result.certificate = CertificateUtil.certToPem(cert.getCertificate());
    return result;
  }


  public CertificateWebRequestHelper getWebRequestHelper() {
    // A new helper is returned on every call.
    return new CertificateWebRequestHelper();
  }

}
