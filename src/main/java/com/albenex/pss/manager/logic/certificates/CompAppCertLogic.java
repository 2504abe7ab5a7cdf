package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata.CaMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * The certificates of the companion apps: the estate auth CA (COMPAPP_AUTH_CA) that issues each
 * operator's mobile app client certificate (COMPAPP_AUTH_CLIENT_APP), and the Android SSL CA
 * (ANDROID_SSL_CA) whose certificate the phones install. The central manager creates the CAs and
 * replicates them with their private keys in the certificate metadata; a site imports them from
 * there (together with the estate BLE key). A CA that is about to expire is replaced by a new one
 * while the old one stays trusted until it expires.
 *
 * Guessed lifetimes: CAs 20 years (replaced 2 years before expiry), client certificates 1 year
 * (reissued 30 days before expiry).
 */
public class CompAppCertLogic extends BaseCertLogic {
  private static final Log LOG = Log.makeLog();

  static final Duration CA_LIFETIME = Duration.ofDays(20 * 365);
  static final Duration CA_RENEW_BEFORE = Duration.ofDays(2 * 365);
  static final Duration CLIENT_LIFETIME = Duration.ofDays(365);
  static final Duration CLIENT_RENEW_BEFORE = Duration.ofDays(30);

  /** Each operator's current client certificate, by operator id. */
  private final Map<Long, CachedCert> clientCertCache = new HashMap<>();

  public CompAppCertLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
    super(logic, listeners, keyEncryptor);
  }

  public synchronized void shutdown() {
    clientCertCache.clear();
  }

  @Override
  protected void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc) {
    if (sc.isType(StoredCertificateType.COMPAPP_AUTH_CA) || sc.isType(StoredCertificateType.ANDROID_SSL_CA)) {
      ctxt.onCommit(this::caChanged);
    }
  }

  private void caChanged() {
    synchronized (this) {
      clientCertCache.clear();
    }
    ConfigChangeInfo cci = new ConfigChangeInfo();
    cci.companionAppCaKeysUpdated = true;
    listeners.fireConfigurationChanged(cci);
  }

  /** Creates the two CAs where there is no live one, so they can be replicated. */
  public synchronized void ensureCertsCreatedForCvmReplication()
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    Instant now = DateUtil.getInstant();
    ensureCa(StoredCertificateType.COMPAPP_AUTH_CA, now);
    ensureCa(StoredCertificateType.ANDROID_SSL_CA, now);
  }

  /** The live CA of the type with a private key, valid beyond the threshold; created if missing. */
  private StoredCertificate ensureCa(StoredCertificateType type, Instant expiresAfter) throws GeneralSecurityException {
    StoredCertificate ca;
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      ca = ctxt.db.certificates.findLive(type, null, expiresAfter, null, true, true);
    }
    if (ca == null) {
      ca = createCa(type);
    }
    return ca;
  }

  private StoredCertificate createCa(StoredCertificateType type) throws GeneralSecurityException {
    Instant start = DateUtil.getInstant().minus(Duration.ofDays(1));
    KeyPurposeId purpose = type == StoredCertificateType.ANDROID_SSL_CA ? KeyPurposeId.id_kp_serverAuth : KeyPurposeId.id_kp_clientAuth;
    KeyPairWithCertificate kp = generateKeyPairAndSelfSingedCertificate(caName(type), purpose, start, start.plus(CA_LIFETIME));
    StoredCertificate sc = getCertificateToStoreInDb(kp, type, null, null);
    saveCertificateAndKeyPairInDb(sc);
    LOG.info("Created companion app CA %s (%s)", sc.getThumbprint(), type);
    return sc;
  }

  private static X500Name caName(StoredCertificateType type) {
    String cn = type == StoredCertificateType.ANDROID_SSL_CA ? "Companion App SSL CA" : "Companion App Estate Auth CA";
    return new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn).addRDN(BCStyle.OU, DateUtil.getInstant().toString()).build();
  }

  /**
   * Imports the CAs (with their private keys) and the estate BLE key from the central manager's
   * certificate metadata.
   */
  public void importCvmMetadata(CertificateConfigurationMetadata metadata) throws ScrambleKeyMissingException, GeneralSecurityException {
    if (metadata == null || !metadata.isAvailable()) {
      return;
    }
    boolean changed;
    try (PssHibernateThreadContext ctxt = getContext()) {
      changed = importCas(ctxt, StoredCertificateType.COMPAPP_AUTH_CA, metadata.getEstateAuthCerts());
      changed |= importCas(ctxt, StoredCertificateType.ANDROID_SSL_CA, metadata.getAndroidAuthCerts());
      changed |= importBleKey(ctxt, metadata.getEstateBleKey());
      if (changed) {
        ctxt.onCommit(this::caChanged);
      }
      ctxt.commit();
    }
  }

  private boolean importCas(PssHibernateThreadContext ctxt, StoredCertificateType type, List<CaMetadata> items)
      throws GeneralSecurityException, ScrambleKeyMissingException {
    if (items == null) {
      return false;
    }
    boolean changed = false;
    for (CaMetadata item : items) {
      if (StringUtil.isEmpty(item.cert)) {
        continue;
      }
      byte[] der = item.getCert();
      StoredCertificate sc = ctxt.db.certificates.findByThumbprint(CertificateUtil.createThumbprint(der));
      if (sc == null) {
        sc = new StoredCertificate(type, null, CertificateUtil.decodeCert(der), null, null, Boolean.TRUE == item.issuing);
        ctxt.db.certificates.save(sc);
        changed = true;
      } else if (!sc.isType(type)) {
        sc.addType(type);
        changed = true;
      }
      if (item.withdrawn != (sc.getWithdrawnDate() != null)) {
        sc.setWithdrawnDate(item.withdrawn ? DateUtil.getInstantMs() : null);
        changed = true;
      }
      if (item.issuing != null && item.issuing != sc.isIssuing()) {
        sc.setIssuing(item.issuing);
        changed = true;
      }
      if (sc.getPrivateKey() == null && !item.withdrawn && StringUtil.isNotEmpty(item.privateKey)) {
        StoredPrivateKey spk;
        try {
          spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor,
              CertificateUtil.decodePrivateKey(StringUtil.base64toByteArray(item.privateKey), item.privateKeyAlg));
        } catch (EncryptionKeyException | EncryptionFailureException e) {
          throw new GeneralSecurityException("Failed to encrypt imported CA key", e);
        }
        ctxt.db.privateKeys.save(spk);
        sc.setPrivateKey(spk);
        changed = true;
      }
    }
    return changed;
  }

  private boolean importBleKey(PssHibernateThreadContext ctxt, byte[] bleKey) throws GeneralSecurityException, ScrambleKeyMissingException {
    if (bleKey == null) {
      return false;
    }
    StoredPrivateKey existing = ctxt.db.privateKeys.find(StoredPrivateKeyType.ESTATE_BLE_KEY);
    try {
      if (existing != null) {
        byte[] current;
        try {
          current = keyEncryptor.decryptBytes(existing.getKeyId(), existing.getScrambledPrivateKey());
        } catch (KeyInvalidException e) {
          current = null;
        }
        if (java.util.Arrays.equals(current, bleKey)) {
          return false;
        }
        StoredPrivateKey replacement = new StoredPrivateKey(StoredPrivateKeyType.ESTATE_BLE_KEY, keyEncryptor, bleKey);
        existing.setKeyId(replacement.getKeyId());
        existing.update(replacement);
        ctxt.db.privateKeys.update(existing);
      } else {
        ctxt.db.privateKeys.save(new StoredPrivateKey(StoredPrivateKeyType.ESTATE_BLE_KEY, keyEncryptor, bleKey));
      }
      return true;
    } catch (EncryptionKeyException | EncryptionFailureException e) {
      throw new GeneralSecurityException("Failed to store imported estate BLE key", e);
    }
  }

  public void cleanupExpiredCertificates(Instant expiryThreshold) {
    try (PssHibernateThreadContext ctxt = getContext()) {
      ctxt.db.certificates.cleanupExpiredCompAppCertificates(expiryThreshold);
      ctxt.commit();
    }
    synchronized (this) {
      clientCertCache.clear();
    }
  }

  /**
   * Replaces a CA that expires within CA_RENEW_BEFORE (or is missing) by a new issuing one; the
   * old one stays trusted until it expires.
   */
  public synchronized void checkForCertificateExpiry()
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    Instant renewThreshold = DateUtil.getInstant().plus(CA_RENEW_BEFORE);
    for (StoredCertificateType type : List.of(StoredCertificateType.COMPAPP_AUTH_CA, StoredCertificateType.ANDROID_SSL_CA)) {
      StoredCertificate current;
      try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
        current = ctxt.db.certificates.findLive(type, null, renewThreshold, null, true, true);
      }
      if (current == null) {
        LOG.info("Companion app CA %s expires soon or is missing, creating a new one", type);
        StoredCertificate created = createCa(type);
        try (PssHibernateThreadContext ctxt = getContext()) {
          ctxt.db.certificates.clearIssuingForTypes(java.util.Set.of(type), java.util.Set.of(created.getThumbprint()));
          ctxt.commit();
        }
      }
    }
  }

  /** Deletes the companion app certificates and their keys. */
  public synchronized void deleteAll() {
    try (PssHibernateThreadContext ctxt = getContext()) {
      ctxt.db.certificates.deleteAllOfType(StoredCertificateType.COMP_APP_CERT_TYPES);
      ctxt.commit();
    }
    clientCertCache.clear();
  }

  /** The live Android SSL CA certificate as a PEM .crt file; the CA is created if missing. */
  public synchronized byte[] getAndroidSslCaCertificateCrtFile() throws GeneralSecurityException {
    StoredCertificate ca = ensureCa(StoredCertificateType.ANDROID_SSL_CA, DateUtil.getInstant());
    return CertificateUtil.certToPem(ca.getCertificate()).getBytes(StandardCharsets.US_ASCII);
  }

  /** The estate auth CAs the apps are to trust: every live (not withdrawn, unexpired) one. */
  public List<StoredCertificate> getCompAppAuthCaTrustAnchors() {
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      return new ArrayList<>(ctxt.db.certificates.findMultipleLive(StoredCertificateType.COMPAPP_AUTH_CA, null,
          DateUtil.getInstant(), null, false));
    }
  }

  /** True if the id is that of the newest live estate auth CA (the highest id among them). */
  public boolean isLatestCompAppAuthId(long trustAnchorId) {
    long latest = getCompAppAuthCaTrustAnchors().stream().mapToLong(StoredCertificate::getId).max().orElse(0);
    return latest == trustAnchorId;
  }

  /**
   * True if the app's client certificate is not the operator's current one, or the current one
   * is to be renewed.
   */
  public boolean shouldUpdateCompAppAuthMobileAppClientCertificate(long certId, long operatorId) {
    Instant renewAfter = DateUtil.getInstant().plus(CLIENT_RENEW_BEFORE);
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      StoredCertificate sc = ctxt.db.certificates.getById(certId);
      if (sc == null || !sc.isType(StoredCertificateType.COMPAPP_AUTH_CLIENT_APP) || sc.getWithdrawnDate() != null
          || sc.getUser() == null || sc.getUser().getId() != operatorId
          || sc.getExpiryDate() == null || !sc.getExpiryDate().isAfter(renewAfter)) {
        return true;
      }
      StoredCertificate issuer = sc.getIssuer();
      return issuer == null || issuer.getWithdrawnDate() != null || !issuer.isIssuing();
    }
  }

  /**
   * The operator's mobile app client certificate chain, issued by the current estate auth CA;
   * a new one is issued when there is none or it is due for renewal.
   */
  public synchronized StoredCertificateChain getEstateAuthMobileAppClientCertificate(PssUserOrGroup operator)
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    Instant renewAfter = DateUtil.getInstant().plus(CLIENT_RENEW_BEFORE);
    CachedCert cached = clientCertCache.get(operator.getId());
    if (isCertValid(cached, StoredCertificateType.COMPAPP_AUTH_CLIENT_APP, operator, renewAfter, true)) {
      return cached.chain;
    }
    StoredCertificate ca = ensureCa(StoredCertificateType.COMPAPP_AUTH_CA, renewAfter.plus(CLIENT_LIFETIME));
    StoredCertificate leaf;
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      leaf = ctxt.db.certificates.findLive(StoredCertificateType.COMPAPP_AUTH_CLIENT_APP, operator, renewAfter, null, true, false);
    }
    if (leaf == null || leaf.getIssuer() == null || !leaf.getIssuer().getId().equals(ca.getId())) {
      leaf = issueClientCertificate(ca, operator);
    }
    StoredCertificateChain chain = StoredCertificateChain.from(leaf);
    clientCertCache.put(operator.getId(), new CachedCert(chain));
    return chain;
  }

  private StoredCertificate issueClientCertificate(StoredCertificate ca, PssUserOrGroup operator)
      throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
    StoredPrivateKey caKeyRecord = ca.getPrivateKey();
    if (caKeyRecord == null) {
      throw new GeneralSecurityException("Estate auth CA has no private key");
    }
    PrivateKey caKey;
    try {
      caKey = CertificateUtil.decodePrivateKey(
          keyEncryptor.decryptBytes(caKeyRecord.getKeyId(), caKeyRecord.getScrambledPrivateKey()),
          caKeyRecord.getPrivateKeyAlgorithm());
    } catch (KeyInvalidException e) {
      throw new GeneralSecurityException("Cannot decrypt the estate auth CA key", e);
    }
    X509Certificate caCert = CertificateUtil.decodeCert(ca.getCertificate());
    KeyPair keyPair = CertificateUtil.createKeyPair();
    Instant start = DateUtil.getInstant().minus(Duration.ofHours(1));
    X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
        .addRDN(BCStyle.CN, operator.getUsername())
        .addRDN(BCStyle.UID, String.valueOf(operator.getId()))
        .build();
    X509Certificate cert = CertificateUtil.createClientCertificate(subject, keyPair.getPublic(),
        CertificateUtil.convertX500PrincipalToX500Name(caCert.getSubjectX500Principal()), caKey, start, start.plus(CLIENT_LIFETIME));
    StoredCertificate sc = getCertificateToStoreInDb(new KeyPairWithCertificate(keyPair, cert),
        StoredCertificateType.COMPAPP_AUTH_CLIENT_APP, operator, ca);
    saveCertificateAndKeyPairInDb(sc);
    return sc;
  }
}
