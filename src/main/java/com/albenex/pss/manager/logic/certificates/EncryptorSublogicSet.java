/*
 * Builds the certificate, BLE key and key-management logic objects that share one set of
 * encryptors, so each owner gets the same key encryptor and its own caches. The footage signing
 * and VM builders each create a database provider and wire certificate caches, trust anchor caches
 * and key spec factories before handing them to the logic constructors. Client-auth trust for VM
 * certificates can span several stored certificate types, chosen from an init setting.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

public record EncryptorSublogicSet(
    CompAppCertLogic compAppCertLogic,
    BleKeyLogic bleKeyLogic,
    FootageSigningCertLogic footageSigningCertLogic,
    VmCertLogic vmCertLogic,
    TrustedTimestampCertLogic trustedTimestampCertLogic,
    KmsLogic kmsLogic,
    VmaCertLogic vmaCertLogic) {

  /**
   * The same keyEncryptor from encryptorSet goes to the four certificate and key logics.
   * TrustedTimestampCertLogic gets none, and the KMS logic is taken from the existing Logic
   * instead of being built here.
   */
  public static EncryptorSublogicSet buildDefault(
      Logic logic,
      PssServerListenerSet listeners,
      EncryptorSet encryptorSet) {
    return new EncryptorSublogicSet(
        new CompAppCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
        new BleKeyLogic(logic, listeners, encryptorSet.keyEncryptor()),
        buildFootageSigningCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
        buildVmCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
        new TrustedTimestampCertLogic(logic, listeners),
        logic.keyManagementServiceLogic(),
        buildVmaCertLogic(logic, listeners, encryptorSet.keyEncryptor()));
  }

  /**
   * The live cache and the trust anchor cache both read FOOTAGE_SIGNING_CA rows through one
   * database provider. The live cache's minimum length comes from init settings in days.
   */
  private static FootageSigningCertLogic buildFootageSigningCertLogic(
      Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
    PssDatabaseContextProviderImpl databaseProvider = new PssDatabaseContextProviderImpl(logic);

    LiveCertificateCache liveCertificateCache =
        new LiveCertificateCache(
            new LiveCertificateProvider(
                StoredCertificateType.FOOTAGE_SIGNING_CA, databaseProvider),
            new CertificateX500NameDecoder(),
            Duration.ofDays(
                logic.getInitSettings().getFootageSigningCaMinimumCertificateLengthDays()),
            true);
    TrustAnchorCache trustAnchorCache =
        new TrustAnchorCache(
            new CertificateProvider(StoredCertificateType.FOOTAGE_SIGNING_CA, databaseProvider));
    // The supplier always returns this same local cache instance, so footage key specs read the
    // same live certificates that FootageSigningCertLogic clears and reloads.
    GenerateKeySpecProviderFactory generateKeySpecProviderFactory =
        new GenerateKeySpecProviderFactory(logic, () -> liveCertificateCache);
    return new FootageSigningCertLogic(
            logic,
            listeners,
            keyEncryptor,
            liveCertificateCache,
            trustAnchorCache,
            generateKeySpecProviderFactory);
  }

  /**
   * VM CA trust anchors and client-auth trust anchors are kept in two separate caches.
   */
  private static VmCertLogic buildVmCertLogic(
      Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
    PssDatabaseContextProviderImpl databaseProvider = new PssDatabaseContextProviderImpl(logic);

    TrustAnchorCache vmTrustAnchorCache =
        new TrustAnchorCache(
            new CertificateProvider(StoredCertificateType.VMA_CA, databaseProvider));
    TrustAnchorCache clientTrustAnchorCache =
        new TrustAnchorCache(
            new CertificateProvider(
                getBuiltinCertTypesForClientAuth(
                    logic.getInitSettings().isAllowMobileAppCaForAgentAuth()),
                databaseProvider));
    // Unlike the footage builder, the live VMCA cache is looked up by name from the dependency
    // resolver each time the supplier is called, not when this builder runs.
    GenerateKeySpecProviderFactory generateKeySpecProviderFactory =
        new GenerateKeySpecProviderFactory(
            logic,
            () ->
                logic.dependencyResolver()
                    .getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class));

    return new VmCertLogic(
        logic,
        listeners,
        keyEncryptor,
        vmTrustAnchorCache,
        clientTrustAnchorCache,
        new PrivateKeyDecoder(),
        new VmCertLogicFactories(
            generateKeySpecProviderFactory,
            new VmcaCvmSigningCertificateGeneratorFactory(),
            new VmCaClientCertificateGeneratorFactory(),
            new CertificateX500NameDecoderFactory()));
  }

  /**
   * The VMA certificate logic owns the live VMA CA and VMA signing caches; the Spring beans
   * liveVmcaCertificateCache and liveSigningCertificateCache hand out these same instances, so a
   * clear after a certificate change is seen by every user.
   */
  private static VmaCertLogic buildVmaCertLogic(
      Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
    PssDatabaseContextProviderImpl databaseProvider = new PssDatabaseContextProviderImpl(logic);
    CertificateX500NameDecoder nameDecoder = new CertificateX500NameDecoder();

    // The private key counts as local unless both conditions hold: connecting to the VDS
    // server is on and the VMCA is driven by the CVM.
    boolean localPrivateKey = !logic.getSettings().getVdsConnectToServer() || !logic.getInitSettings().isVmCaDrivenByCvm();
    LiveCertificateCache liveCertificateCache =
        new LiveCertificateCache(
            new LiveCertificateProvider(StoredCertificateType.VMA_CA, databaseProvider),
            nameDecoder,
            Duration.ofDays(logic.getInitSettings().getVmCaMinimumCertificateLengthDays()),
            localPrivateKey);
    // Unlike the CA cache, the signing cache always has a local private key. Its minimum is the
    // remaining-duration setting for signing certificates.
    LiveCertificateCache liveSigningCertificateCache =
        new LiveCertificateCache(
            new LiveCertificateProvider(StoredCertificateType.VMA_SIGNING, databaseProvider),
            nameDecoder,
            Duration.ofDays(logic.getInitSettings().getVmSigningCertificateMinimumRemainingDurationDays()),
            true);
    TrustAnchorCache vmaTrustAnchorCache =
        new TrustAnchorCache(
            new CertificateProvider(StoredCertificateType.VMA_CA, databaseProvider));
    TrustAnchorCache clientTrustAnchorCache =
        new TrustAnchorCache(
            new CertificateProvider(
                getBuiltinCertTypesForClientAuth(
                    logic.getInitSettings().isAllowMobileAppCaForAgentAuth()),
                databaseProvider));

    return new VmaCertLogic(
        logic,
        listeners,
        keyEncryptor,
        liveCertificateCache,
        liveSigningCertificateCache,
        vmaTrustAnchorCache,
        clientTrustAnchorCache,
        new PrivateKeyDecoder(),
        new VmaCertLogicFactories(
            new GenerateKeySpecProviderFactory(logic, () -> liveCertificateCache),
            new VmaCaCvmSigningCertificateGeneratorFactory(),
            new VmaCaClientCertificateGeneratorFactory(),
            new CertificateX500NameDecoderFactory()));
  }

  /**
   * Returns a new set on every call. Example: false gives {CLIENT_TRUST_ROOT}, and true gives
   * {CLIENT_TRUST_ROOT, COMPAPP_AUTH_CA}.
   */
  private static Set<StoredCertificateType> getBuiltinCertTypesForClientAuth(
      boolean allowMobileApp) {
    var types = new HashSet<StoredCertificateType>();
    types.add(StoredCertificateType.CLIENT_TRUST_ROOT);

    if (allowMobileApp) {
      // When allowed, the mobile app auth CA certs are also trusted for client auth
      types.add(StoredCertificateType.COMPAPP_AUTH_CA);
    }
    return types;
  }
}
