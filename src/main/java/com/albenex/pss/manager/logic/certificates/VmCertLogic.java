/*
 * Manages the VM certificate authority: it creates a self-signed root plus a signing certificate
 * and a client certificate issued by it, imports CA certificates, builds PKCS12 client keystores,
 * obtains site signing certificates from CVM through a CSR, and replaces signing or client
 * certificates that are close to expiry. Changes are written through a PssHibernateThreadContext.
 * Cache clearing and listener notification are registered with onCommit, so shared state is
 * dropped only when the write commits. That shared state is the two TrustAnchorCache fields plus
 * the named LiveCertificateCache instances and the ConnectionInfoService, which are looked up from
 * the dependency resolver on each use. Most methods that change stored certificates are
 * synchronized on the instance, so the replacement steps of one call cannot interleave with
 * another.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.BaseCertificateAuthorityLogic.SendCsrFunc;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.logic.certificates.connectioninfo.ConnectionInfoService;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateHelper;
import com.albenex.pss.manager.logic.certificates.create.VmAppClientCertificateGenerator;
import com.albenex.pss.manager.logic.certificates.create.VmcaCvmSigningCertificateGenerator;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.KeySpecGenerationException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportResult;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportService;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImporterFactory;
import com.albenex.pss.manager.logic.certificates.importer.CertificateVerifier;
import com.albenex.pss.manager.logic.certificates.importer.ImportType;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementListener;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepositoryImpl;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CvmVmCaConfiguration;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Also acts as a CertificateAuthorityManagementListener: deletions of certificates are audited,
 * and the caches are cleared after they commit.
 */
public class VmCertLogic extends BaseLogic implements CertificateAuthorityManagementListener {

    /**
     * Returned by createKeyStoreWithClientCertificate. The keystore holds the client private key
     * under a password, with the chain made of the client certificate followed by the root
     * certificate.
     */
    public static record ClientCertificateInfo(
        StoredCertificate issuerCertificate,
        X509Certificate clientCertificate,
        KeyStore keyStore
    ) {}

    private static final Log LOG = Log.makeLog();

    private final KeyEncryptor keyEncryptor;
    /**
     * Holds the trust anchors that importCertificate passes to its CertificateVerifier. It is
     * cleared by clearCachedTrustAnchors and certificateDeletedOnCommit, and the next get rebuilds
     * it.
     */
    private final TrustAnchorCache vmTrustAnchorCache;
    /**
     * Only read through getClientTrustRoots and cleared through clearClientTrustAnchors. No method
     * here fills it directly.
     */
    private final TrustAnchorCache clientTrustAnchorCache;
    /**
     * Supplies the certificate generators, the name decoder and the key spec providers, so this
     * class never constructs them itself.
     */
    private final VmCertLogicFactories factories;
    /**
     * Turns decrypted key bytes back into a PrivateKey, using the algorithm stored alongside the
     * key.
     */
    private final PrivateKeyDecoder privateKeyDecoder;

    protected VmCertLogic(Logic logic, PssServerListenerSet listeners,
                          KeyEncryptor keyEncryptor,
                          TrustAnchorCache vmTrustAnchorCache,
                          TrustAnchorCache clientTrustAnchorCache,
                          PrivateKeyDecoder privateKeyDecoder,
                          VmCertLogicFactories factories) {
        super(logic, listeners);
        this.keyEncryptor = keyEncryptor;
        this.vmTrustAnchorCache = vmTrustAnchorCache;
        this.clientTrustAnchorCache = clientTrustAnchorCache;
        this.factories = factories;
        this.privateKeyDecoder = privateKeyDecoder;
    }

    /**
     * Resolved on every call rather than held in a field. checkForCertificateExpiry uses it as a
     * gate, and nothing is replaced while this returns false.
     */
    private boolean canSignCertificatesRightNow() {
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return vmcaStatusChecker.canSignCertificatesRightNow();
    }

    /**
     * Sends the same vmCaChange event as fireActiveTrustRootChanged, so listeners cannot tell the
     * two cases apart.
     */
    protected void fireTrustAnchorsChanged() {
        fireConfigChange();
    }

    protected void fireActiveTrustRootChanged() {
        fireConfigChange();
    }

    /**
     * Only vmCaChange is set on the event. The other fields keep whatever defaults
     * ConfigChangeInfo gives them.
     */
    private void fireConfigChange() {
        ConfigChangeInfo cci = new ConfigChangeInfo();
        cci.vmaCaChange = true;
        listeners.fireConfigurationChanged(cci);
    }

    /**
     * Generates the root key pair and a self-signed certificate valid from now until expiryDate.
     * The root's private key then issues a signing certificate and a VM app client certificate.
     * All three are saved in one helper call, with two callbacks: the cleanup callback demotes
     * older certificates, and createVmCaOnCommit replaces the active root. Every step audits under
     * the given session. The method returns the root as stored.
     */
    public synchronized StoredCertificate createRootCAAndSingingCert(
        VmCertificateDistinguishedNameAdto subject, Instant expiryDate, AuditSession auditSession) throws CertificateCreateException {
        CertificateCreateHelper helper = new CertificateCreateHelper(logic::getContext, keyEncryptor);
        X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);
        Instant start = DateUtil.getInstantMs();

        KeyPairWithCertificate keyPairWithCert = helper.generateKeyPairAndSelfSingedCertificate(x500Name, start, expiryDate);
        logic.auditLogic().logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.VMA_CERT_CREATED_MANUAL, x500Name);

        // The root is stored as VMA_CA with no issuer. The two derived certificates are passed
        // certificateForDb as their issuer.
        StoredCertificate certificateForDb = helper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CA, null, null);
        StoredCertificate signingCertificate = createSigningCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);
        StoredCertificate vmClientCertificate = createVmAppClientCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);

        // List order matters because cleanupCertsForReplacement looks only at the first entry.
        // With the root first, the VMA_CA branch runs and clears the issuing flag on every VMA_CA,
        // VMA_SIGNING and VMA_CLIENT certificate except these three thumbprints.
        helper.saveCertificateAndKeyPairInDb(
            List.of(certificateForDb, signingCertificate, vmClientCertificate),
            (context, newCerts) -> cleanupCertsForReplacement(context, newCerts, false),
            this::createVmCaOnCommit
        );

        // Called directly after the save returns. createVmCaOnCommit has also registered a
        // trust-anchor notification, so listeners can receive the vmCaChange event more than once
        // for one creation.
        clearCachedTrustAnchors();
        return certificateForDb;
    }

    /**
     * Validity is the configured number of signing-certificate days. The issuer name is decoded
     * from the stored issuer certificate, and the public web URI may be null. The helper builds a
     * VMA_SIGNING StoredCertificate linked to the issuer, and callers persist it together with the
     * other new certificates.
     */
    private StoredCertificate createSigningCertificate(
        CertificateCreateHelper createHelper,
        StoredCertificate issuer,
        PrivateKey issuerPrivateKey,
        AuditSession auditSession
    ) throws CertificateCreateException {
        VmcaCvmSigningCertificateGenerator signingCertGenerator =
            factories.vmCaCvmSigningCertificateGeneratorFactory().get(
                Duration.ofDays(logic.getInitSettings().getVmSigningCertificateLengthDays()),
                issuerPrivateKey, getX500Name(issuer),
                logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = signingCertGenerator.generate();
        logic.auditLogic().logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.VMA_SIGNING_CERT_CREATED, signingCertGenerator.getSigningCertificateX500Name());
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_SIGNING, null, issuer);
    }

    /**
     * Same pattern as createSigningCertificate, but the generator receives the issuer
     * StoredCertificate itself and no duration from settings. The result is typed VMA_CLIENT.
     */
    private StoredCertificate createVmAppClientCertificate(
        CertificateCreateHelper createHelper,
        StoredCertificate issuer,
        PrivateKey issuerPrivateKey,
        AuditSession auditSession
    ) throws CertificateCreateException {
        VmAppClientCertificateGenerator vmClientCertGenerator =
            factories.vmCaClientCertificateGeneratorFactory().get(
                issuer, issuerPrivateKey, getX500Name(issuer),
                logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = vmClientCertGenerator.generate();
        logic.auditLogic().logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession),
            AuditTemplateType.VMA_CLIENT_CERT_CREATED, vmClientCertGenerator.getClientCertificateX500Name());
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CLIENT, null, issuer);
    }

    /**
     * A decode failure is logged with the certificate's thumbprint and the method returns null, so
     * the generators get a null issuer name instead of an exception.
     */
    private X500Name getX500Name(StoredCertificate certificate) {
        CertificateX500NameDecoder certificateNameDecoder = factories.certificateX500NameDecoderFactory().get();
        try {
            return certificateNameDecoder.decode(certificate.getCertificate());
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to decode cached certificate %s", certificate.getThumbprint());
            return null;
        }
    }

    /**
     * Runs as the save helper's per-certificate callback. It demotes the previous live roots in
     * replaceActiveVmCa, then adds a trust-anchor notification to the caller's context, which
     * fires only if that context commits.
     */
    private void createVmCaOnCommit(PssHibernateThreadContext ctxt, StoredCertificate certificate) {
        replaceActiveVmCa(certificate);
        ctxt.onCommit(this::fireTrustAnchorsChanged);
    }

    /**
     * Opens and commits its own context. Every earlier live VMA_CA trust root found for newCert
     * gets issuing set to false. After commit, the live VMCA cache, the signing cache and the
     * connection info cache are cleared, and the active-root change is fired, so readers see the
     * new root only once the demotion is durable.
     */
    protected void replaceActiveVmCa(StoredCertificate newCert) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            demoteOldActiveVmCa(ctxt, newCert);
            ctxt.commit();
        }
    }

    private void demoteOldActiveVmCa(PssHibernateThreadContext ctxt, StoredCertificate newCert) {
        List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert, StoredCertificateType.VMA_CA);
        for (StoredCertificate sc : oldTrustRoot) {
            sc.setIssuing(false);
            ctxt.db.certificates.update(sc);
        }
        ctxt.onCommit(() -> {
            LiveCertificateCache liveCertificateCache = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
            liveCertificateCache.clear();
            clearCachesForReplacedSigningCert();
            fireActiveTrustRootChanged();
        });
    }

    /**
     * Delegates unchanged to createDeviceCertCreationSpec.
     */
    public GenerateKeySpecAdto createDeviceClientCertCreationSpec(String did, String serialNumber) {
        return createDeviceCertCreationSpec(did, serialNumber);
    }

    /**
     * A KeySpecGenerationException is logged and rethrown wrapped in an Error. Because Error is
     * not an Exception, handlers that catch Exception do not stop it.
     */
    public GenerateKeySpecAdto createDeviceCertCreationSpec(String did, String serial) {
        GenerateKeySpecProvider generateKeySpecProvider = factories.generateKeySpecProviderFactory().createForDevice(did, serial);
        try {
            return generateKeySpecProvider.generate();
        } catch (KeySpecGenerationException e) {
            LOG.error(e, "Failed to generate device key spec for %s", did);
            throw new Error(e);
        }
    }

    /**
     * Reads through a read-only context, which is closed before the list is returned.
     */
    public List<StoredCertificate> getServerTrustRoots() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.certificates.findAllRoot(StoredCertificateType.SERVER_TRUST_ROOT, false);
        }
    }

    public Set<TrustAnchor> getClientTrustRoots() {
        return clientTrustAnchorCache.get();
    }

    public void clearClientTrustAnchors() {
        clientTrustAnchorCache.clear();
    }

    /**
     * Returns null when the id is unknown, the certificate is withdrawn, or it is not a VMA_CA.
     * Other certificate types cannot be fetched by id through this method.
     */
    public StoredCertificate fetchCertificate(long certificateId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            if (sc==null || sc.getWithdrawnDate()!=null || !sc.isType(StoredCertificateType.VMA_CA)) {
                return null;
            }
            return sc;
        }
    }

    /**
     * Returns null when no VM root is stored. Otherwise it decrypts the root's private key and
     * makes a fresh key pair. It then signs a client certificate with the root key, using the
     * root's subject as the issuer name and subject parsed as an X.500 name string. The result is
     * packed into an in-memory PKCS12 keystore. password must be non-null because toCharArray is
     * called on it.
     */
    public ClientCertificateInfo createKeyStoreWithClientCertificate(String subject, String password) throws GeneralSecurityException, KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, IOException {
        StoredCertificate vmRootStoredCertificate = getVmRootStoredCertificate();
        if (vmRootStoredCertificate==null) {
            return null;
        }
        X509Certificate rootCertificate = CertificateUtil.decodeCert(vmRootStoredCertificate.getCertificate());
        PrivateKey issuerPrivateKey = getIssuerPrivateKey(vmRootStoredCertificate.getPrivateKey());

        // The validity window starts now and is capped at the root's expiry, as traced in
        // getClientCertificateDates.
        Pair<Instant, Instant> certificateDates = getClientCertificateDates(vmRootStoredCertificate.getExpiryDate());

        KeyPair clientKeyPair = CertificateUtil.createKeyPair();

        X509Certificate clientCertificate = CertificateUtil.createClientCertificate(
            new X500Name(subject),
            clientKeyPair.getPublic(),
            CertificateUtil.convertX500PrincipalToX500Name(rootCertificate.getSubjectX500Principal()),
            issuerPrivateKey,
            certificateDates.getLeft(),
            certificateDates.getRight());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty keystore. KeyStore rejects setKeyEntry on an
        // instance that has not been loaded.
        keyStore.load(null, null);
        // The chain is ordered leaf first, then the root that signed it, which is the order
        // KeyStore expects for a key entry.
        keyStore.setKeyEntry("ECMS Private Key", clientKeyPair.getPrivate(), password.toCharArray(), new Certificate[]{clientCertificate, rootCertificate});
        return new ClientCertificateInfo(vmRootStoredCertificate, clientCertificate, keyStore);
    }

    /**
     * May return null when the status checker has no root. createKeyStoreWithClientCertificate
     * relies on that null to return early.
     */
    private StoredCertificate getVmRootStoredCertificate() {
        VmcaStatusChecker vmcaStatusChecker = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class);
        return vmcaStatusChecker.getVmRootStoredCertificate();
    }

    /**
     * Decrypts using only the scrambled bytes. getPrivateKeyForSigning passes the key id as well.
     */
    PrivateKey getIssuerPrivateKey(StoredPrivateKey privateKey) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, GeneralSecurityException {
        byte[] privateKeyBytes = keyEncryptor.decryptBytes(privateKey.getScrambledPrivateKey());
        return this.privateKeyDecoder.decodePrivateKey(privateKeyBytes, privateKey.getPrivateKeyAlgorithm());
    }

    /**
     * Verifies the uploaded bytes against the current VM trust anchors and a maximum length of the
     * configured number of CA days. With dryRun, only tryImport runs and nothing is audited.
     * Otherwise the first imported certificate is treated as the CA. A signing certificate and a
     * client certificate are issued from it using the imported private key, and everything is
     * persisted with cleanup of the replaced certificates. The first certificate of the result is
     * returned in both modes.
     */
    public synchronized StoredCertificate importCertificate(
        boolean dryRun,
        byte[] certificateBytes,
        String password,
        AuditSession auditSession) throws GeneralSecurityException, ScrambleKeyMissingException, CertificateImportException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException, EncryptionFailureException, CertificateCreateException {
        CertificateVerifier certificateVerifier = new CertificateVerifier(
            "VM",
            Duration.ofDays(logic.getInitSettings().getVmaCaCertificateLengthDays()),
            vmTrustAnchorCache.get()
        );
        CertificateImportResult result;
        AuditTemplateTypeWithArgs auditInfo = null;
        try (PssHibernateThreadContext ctxt = getContext()) {
            CertificateImporterFactory certificateImporterFactory = new CertificateImporterFactory(
                certificateVerifier, StoredCertificateType.VMA_CA, keyEncryptor, password, ctxt);
            CertificateImportService certificateImportService = new CertificateImportService(certificateImporterFactory, ctxt);
            result = certificateImportService.tryImport(certificateBytes);
            if (!dryRun) {
                StoredCertificate vmca = result.certificates().get(0);
                CertificateCreateHelper certificateCreateHelper = new CertificateCreateHelper(logic::getContext, logic.getKeyEncryptor());
                StoredCertificate signingCertificate = createSigningCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                StoredCertificate vmAppClientCertificate = createVmAppClientCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                auditInfo = getAuditInfo(result);
                // The generated certificates are appended after the imported ones, so
                // cleanupCertsForReplacement still sees the imported CA first and excludes all of
                // their thumbprints.
                result.certificates().addAll(List.of(signingCertificate, vmAppClientCertificate));
                certificateImportService.processAndPersist(result, (context, newCerts) -> cleanupCertsForReplacement(context, newCerts, false));
                ctxt.onCommit(this::clearCachedTrustAnchors);
                // Only an import of type ACTIVE_CA demotes the previous roots, within this same
                // context so the demotion commits together with the new root.
                if (result.importType() == ImportType.ACTIVE_CA) {
                    demoteOldActiveVmCa(ctxt, result.certificates().get(0));
                }
            }
            ctxt.commit();
        }
        // Audited after the context is closed, so an import that throws is never audited.
        if (!dryRun) {
            logic.auditLogic().log(
                new AuditEntryBuilder().withAuditSession(auditSession), auditInfo);
        }
        return result.certificates().get(0);
    }

    /**
     * Chooses one of four templates from two facts: whether the list holds more than one
     * certificate, and whether the import type is ACTIVE_CA. For example, two certificates with
     * ACTIVE_CA give VMA_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT with arguments [2, subject],
     * while one certificate without a key gives VMA_CERT_IMPORTED with [subject]. The size is read
     * from the list before importCertificate appends its generated certificates.
     */
    private AuditTemplateTypeWithArgs getAuditInfo(CertificateImportResult importResult) {
        ArrayList<Object> args = new ArrayList<>();
        AuditTemplateType type;
        int chainLength = importResult.certificates().size();

        // A private key is assumed present exactly when the import type is ACTIVE_CA. The key
        // itself is not checked.
        boolean hasPrivateKey = importResult.importType() == ImportType.ACTIVE_CA;
        boolean hasChain = chainLength > 1;

        if (hasChain) {
            args.add(chainLength);
            if (hasPrivateKey) {
                type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT;
            } else {
                type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_CHAIN;
            }
        } else {
            if (hasPrivateKey) {
                type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_PRV_KEY;
            } else {
                type = AuditTemplateType.VMA_CERT_IMPORTED;
            }
        }

        // The subject name is always the last argument, after the chain length when there is one.
        args.add(importResult.subjectName());

        return new AuditTemplateTypeWithArgs(type, args);
    }

    /**
     * Does nothing unless the VM CA is configured as driven by CVM, and the metadata carries a
     * live VMA CA with a non-empty certificate. The importer treats a certificate as inactive when
     * the live VMCA cache reports INACTIVE for it. Trust anchors are cleared on commit only when
     * the importer reports that the trust roots changed.
     */
    public void importCvmMetadata(CvmVmCaConfiguration cvmVmCaConfiguration) throws GeneralSecurityException {
        if (!logic.getInitSettings().isVmCaDrivenByCvm()) {
            return;
        }

        CertificateConfigurationMetadata.CaMetadata vmCa = cvmVmCaConfiguration.vmaCa;
        if (vmCa == null || !vmCa.live || StringUtil.isEmpty(vmCa.cert)) {
            return;
        }

        try (PssHibernateThreadContext ctxt = getContext()) {
            LiveCertificateCache liveCertificateCache = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
            CaMetadataImporter importer = new CaMetadataImporter(
                ctxt,
                StoredCertificateType.VMA_CA,
                cert -> liveCertificateCache.getActiveFor(cert) == CertActiveState.INACTIVE);
            boolean trustRootsChanged = importer.importMetadata(List.of(cvmVmCaConfiguration.vmaCa));
            if (trustRootsChanged) {
                ctxt.onCommit(this::clearCachedTrustAnchors);
            }
            ctxt.commit();
        }
    }

    /**
     * Clears only the VM anchors; the client anchor cache is untouched. Listeners are notified on
     * every call.
     */
    protected synchronized void clearCachedTrustAnchors() {
        vmTrustAnchorCache.clear();
        fireTrustAnchorsChanged();
    }

    /**
     * Delegates the threshold to both live caches. Nothing is read or written through a database
     * context here.
     */
    synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
        LiveCertificateCache liveCertificateCache = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
        LiveCertificateCache liveSigningCertificateCache = logic.dependencyResolver().getInstanceOf("liveSigningCertificateCache", LiveCertificateCache.class);
        liveCertificateCache.cleanup(expiryThreshold);
        liveSigningCertificateCache.cleanup(expiryThreshold);
    }

    /**
     * For example, if the root expires in two years, the end date is the root's expiry. If the
     * root expires in twenty years, the end date is 3650 days from now. Uses Instant.now rather
     * than DateUtil.
     */
    private static Pair<Instant, Instant> getClientCertificateDates(Instant rootExpireDate) {
        Instant startDate = Instant.now();
        Instant endDate = startDate.plus(3650, ChronoUnit.DAYS);
        if (endDate.isAfter(rootExpireDate)) {
            endDate = rootExpireDate;
        }
        return Pair.of(startDate, endDate);
    }

    /**
     * Creates a root valid for one year from now under the SYSTEM audit session, together with its
     * signing and client certificates, and wraps the root in a chain.
     */
    public StoredCertificateChain unitTest_ensureRootCertificateCreated(String commonName) throws CertificateCreateException {
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        subject.commonName = commonName;
        return StoredCertificateChain.from(createRootCAAndSingingCert(
            subject, DateUtil.getInstantMs().plus(365 * 1, ChronoUnit.DAYS), AuditSession.SYSTEM));
    }

    /**
     * With the flag set, all VMA certificates are deleted and then every certificate. Otherwise
     * only the private keys of VMA types are deleted, with an empty exclusion set so none are
     * kept. After commit, the live VMCA cache and the VM trust anchors are cleared.
     * clearCachedTrustAnchors takes the same monitor again, which Java allows.
     */
    synchronized void deleteAllPrivateKeys(boolean deleteCertsForUnitTests) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (deleteCertsForUnitTests) {
                ctxt.db.certificates.deleteAllOfType(StoredCertificateType.VMA_CERT_TYPES);
                ctxt.db.certificates.deleteAll();
            } else {
                ctxt.db.certificates.deletePrivateKeysForTypes(StoredCertificateType.VMA_CERT_TYPES, Collections.emptySet());
            }
            ctxt.onCommit(() -> {
                LiveCertificateCache liveCertificateCache = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
                liveCertificateCache.clear();
                clearCachedTrustAnchors();
            });
            ctxt.commit();
        }
    }

    /**
     * Requires issuer to have a stored private key; doCertificateReplacements checks this before
     * calling. The key is decrypted using its key id, then decoded with the stored algorithm.
     */
    private PrivateKey getPrivateKeyForSigning(StoredCertificate issuer)
        throws KeyInvalidException,
               DecryptionFailureException,
               EncryptionKeyException,
               GeneralSecurityException {
        StoredPrivateKey issuerPrivateKey = issuer.getPrivateKey();
        return privateKeyDecoder.decodePrivateKey(
            keyEncryptor.decryptBytes(
                issuerPrivateKey.getKeyId(), issuerPrivateKey.getScrambledPrivateKey()),
                issuerPrivateKey.getPrivateKeyAlgorithm());
    }

    /**
     * Builds the key spec CVM needs to issue a signing certificate for the given site. A
     * generation failure is logged with the site name and rethrown as an Error.
     */
    public GenerateKeySpecAdto createSiteSigningCertCreationSpec(VdsSiteController site) {
        LiveCertificateCache liveCertificateCache =
            logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
        liveCertificateCache.getIssuing();
        GenerateKeySpecProvider generateKeySpecProvider =
            factories.generateKeySpecProviderFactory().createForVmSigningSite(site);
        try {
            return generateKeySpecProvider.generate();
        } catch (KeySpecGenerationException e) {
            LOG.error(e, "Failed to generate site key spec for %s", site.getName());
            throw new Error(e);
        }
    }

    /**
     * Creates a local key pair and a CSR from the key spec's name and extension maps, then sends
     * it PEM-encoded with purpose VMA_SIGNING. A non-OK response is only logged and the method
     * returns normally. On success, the first certificate of the returned chain is the signed
     * leaf. It is stored as VMA_SIGNING with the encrypted private key, and the rest of the chain
     * is imported as VMA_CA.
     */
    public void createSiteCertFromCvmKeySpec(
        GenerateKeySpecAdto keySpec, SendCsrFunc sendCsrFunc
    ) throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException, Transport.TransportException, ScrambleKeyMissingException {
        KeyPair keyPair = CertificateUtil.createKeyPair();
        PKCS10CertificationRequest csr = CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap, keyPair);
        VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
        adto.purpose = VdsSiteCsrPurpose.VMA_SIGNING;
        adto.csr = CertificateUtil.certToPem(csr.getEncoded());
        LOG.info("Sending VM signing cert creation request to CVM");
        VdsResponse response = sendCsrFunc.sendCsr(adto);
        if (!response.isOk()) {
            LOG.info("Error creating VM signing cert via CVM %s", response);
            return;
        }
        List<X509Certificate> certificateChain = CertificateAuthorityLogicHelper.extractX509ChainFromCvmCertificateAdto(response);
        X509Certificate signedCertificate = certificateChain.getFirst();
        LOG.info("Storing site VM signing cert subject:%s issuer:%s", signedCertificate.getSubjectX500Principal(), signedCertificate.getIssuerX500Principal());
        logic.auditLogic().logAudit(
            new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM),
            AuditTemplateType.VMA_SITE_SIGNING_CERT_STORE);

        StoredPrivateKey spk;
        StoredCertificate sc;
        try {
            spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());
            sc = new StoredCertificate(StoredCertificateType.VMA_SIGNING, null, signedCertificate, spk, null, true);
        } catch (EncryptionKeyException | EncryptionFailureException e) {
            throw new GeneralSecurityException("Error during encryption of the private key", e);
        }
        // The lock is taken only for persistence, so it is not held while the CSR is sent and the
        // response is awaited.
        synchronized (this) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                // The private key is saved before the certificate that refers to it.
                ctxt.db.privateKeys.save(spk);
                ctxt.db.certificates.save(sc);
                CertificateChainImporter chainImporter = new CertificateChainImporter(
                    StoredCertificateType.VMA_CA,
                    this::fireTrustAnchorsChanged);
                chainImporter.importChain(ctxt, sc, certificateChain);

                ctxt.onCommit(() -> {
                    clearCachesForReplacedSigningCert();
                    clearCachedTrustAnchors();
                });

                // With forceClear true, the older VMA_SIGNING certificates lose their issuing flag
                // and their private keys, but the new certificate's thumbprint is excluded.
                // Callbacks registered above on the context do not run until commit, so this
                // cleanup is part of the same write.
                cleanupCertsForReplacement(ctxt, List.of(sc), true);
                ctxt.commit();
            }
        }
    }

    /**
     * Matches the save helper's on-commit callback signature; both arguments are ignored.
     */
    private void reloadSigning(PssHibernateThreadContext pssHibernateThreadContext, StoredCertificate certificate) {
        clearCachesForReplacedSigningCert();
    }

    /**
     * Whenever a signing certificate is replaced, the signing cache and the connection info cache
     * are cleared together.
     */
    private void clearCachesForReplacedSigningCert() {
        LiveCertificateCache liveSigningCertificateCache = logic.dependencyResolver().getInstanceOf("liveSigningCertificateCache", LiveCertificateCache.class);
        ConnectionInfoService connectionInfoService = logic.dependencyResolver().getInstanceOf(ConnectionInfoService.class);
        liveSigningCertificateCache.clear();
        connectionInfoService.clearConnectionInfoCache();
    }

    /**
     * Only the first certificate's type chooses the branch, and the thumbprints of every new
     * certificate are excluded. A VMA_CA first clears the issuing flag on all three VMA types. For
     * a list of signing then client, only the VMA_SIGNING branch runs. An empty list throws from
     * getFirst.
     */
    private void cleanupCertsForReplacement(PssHibernateThreadContext context, List<StoredCertificate> newCerts, boolean forceClearPrivateKeyForVmSigning) {
        StoredCertificate newCert = newCerts.getFirst();
        Set<String> excludedThumbprints = newCerts.stream().map(StoredCertificate::getThumbprint).collect(Collectors.toSet());

        if (newCert.isType(StoredCertificateType.VMA_CA)) {
            context.db.certificates.clearIssuingForTypes(Set.of(StoredCertificateType.VMA_CA, StoredCertificateType.VMA_SIGNING, StoredCertificateType.VMA_CLIENT), excludedThumbprints);
        } else if (newCert.isType(StoredCertificateType.VMA_SIGNING)) {
            context.db.certificates.clearIssuingForTypes(Set.of(StoredCertificateType.VMA_SIGNING), excludedThumbprints);
            if (forceClearPrivateKeyForVmSigning) {
                context.db.certificates.deletePrivateKeysForTypes(Set.of(StoredCertificateType.VMA_SIGNING), excludedThumbprints);
            }
        } else if (newCert.isType(StoredCertificateType.VMA_CLIENT)) {
            context.db.certificates.deletePrivateKeysForTypes(Set.of(StoredCertificateType.VMA_CLIENT), excludedThumbprints);
            context.db.certificates.clearIssuingForTypes(Set.of(StoredCertificateType.VMA_CLIENT), excludedThumbprints);
        }
    }

    /**
     * Audits the deletion with the identifier as given.
     */
    @Override
    public void certificateDeleted(String identifier, AuditSession auditSession) {
        logic.auditLogic().logAudit(
            new AuditEntryBuilder().withAuditSession(auditSession), AuditTemplateType.VMA_CERT_DELETED, identifier);
    }

    /**
     * Clears both live caches and the VM trust anchors without firing a configuration change.
     */
    @Override
    public void certificateDeletedOnCommit() {
        LiveCertificateCache liveCertificateCache = logic.dependencyResolver().getInstanceOf("liveVmcaCertificateCache", LiveCertificateCache.class);
        LiveCertificateCache liveSigningCertificateCache = logic.dependencyResolver().getInstanceOf("liveSigningCertificateCache", LiveCertificateCache.class);
        liveCertificateCache.clear();
        liveSigningCertificateCache.clear();
        vmTrustAnchorCache.clear();
    }

    /**
     * Only a certificate with no issuer, such as a root, causes the replicated certificate
     * metadata to be cleared.
     */
    @Override
    public void certificatesDeletedComplete(StoredCertificate certificate) {
        if (certificate.getIssuer()==null) {
            logic.certificateLogic().clearReplicatedCertificateMetadata();
        }
    }

    /**
     * Both checks use the same instant, and a single call replaces both certificates when both are
     * due.
     */
    public synchronized void checkForCertificateExpiry() {
        if (!canSignCertificatesRightNow()) {
            return;
        }

        Instant now = DateUtil.getInstant();
        boolean replaceSigningCertificate = checkIfSigningCertificateNeedsReplaced(now);
        boolean replaceClientCertificate = checkIfVmClientCertificateNeedsReplaced(now);
        if (replaceSigningCertificate || replaceClientCertificate) {
            doCertificateReplacements(replaceSigningCertificate, replaceClientCertificate);
        }
    }

    /**
     * For example, with a minimum of 30 remaining days, the threshold is now plus 30 days. A leaf
     * expiring in 10 days returns true. Having no issuing signing chain at all also returns true.
     */
    private boolean checkIfSigningCertificateNeedsReplaced(Instant now) {
        LiveCertificateCache liveSigningCertificateCache = logic.dependencyResolver().getInstanceOf("liveSigningCertificateCache", LiveCertificateCache.class);
        Instant maximumCertExpiry = now.plus(getInitSettings().getVmSigningCertificateMinimumRemainingDurationDays(), ChronoUnit.DAYS);
        StoredCertificateChain signingCertificate = liveSigningCertificateCache.getIssuing();
        return signingCertificate == null || signingCertificate.getLeafCert().getExpiryDate().isBefore(maximumCertExpiry);
    }

    /**
     * A new repository is built on each call. Its context factory gives a read-only context when
     * asked for one and a writable one otherwise.
     */
    private boolean checkIfVmClientCertificateNeedsReplaced(Instant now) {
        Instant maximumCertExpiry = now.plus(getInitSettings().getVmAppClientCertificateMinimumRemainingDurationDays(), ChronoUnit.DAYS);
        VmAppClientCertificateRepositoryImpl clientCertificateProvider = new VmAppClientCertificateRepositoryImpl(
            (readOnly) -> readOnly ? logic.getReadOnlyContext() : logic.getContext()
        );
        StoredCertificate clientCertificate = clientCertificateProvider.getActive();
        return clientCertificate == null || clientCertificate.getExpiryDate().isBefore(maximumCertExpiry);
    }

    /**
     * Does nothing when the VM CA has no private key. Every exception, including one from a
     * missing chain in the lookup below, is caught and logged. The caller never sees a failure,
     * and the next expiry check evaluates the certificates again.
     */
    private void doCertificateReplacements(boolean signing, boolean client) {
        try {
            StoredCertificate vmca = logic.dependencyResolver().getInstanceOf(VmcaStatusChecker.class).getVmca().getIssuing().getLeafCert();
            if (vmca.getPrivateKey() == null) {
                return;
            }

            PrivateKey vmcaPrivateKey = getPrivateKeyForSigning(vmca);
            ArrayList<StoredCertificate> newCerts = new ArrayList<>();
            CertificateCreateHelper certificateCreateHelper = new CertificateCreateHelper(logic::getContext, logic.getKeyEncryptor());
            if (signing) {
                LOG.info("Signing certificate is expired or will expire soon, replacing");
                StoredCertificate newSigningCertificate = createSigningCertificate(certificateCreateHelper, vmca, vmcaPrivateKey, AuditSession.SYSTEM);
                newCerts.add(newSigningCertificate);
            }
            if (client) {
                LOG.info("VMCA client certificate is expired or will expire soon, replacing");
                StoredCertificate newClientCertificate = createVmAppClientCertificate(certificateCreateHelper, vmca, vmcaPrivateKey, AuditSession.SYSTEM);
                newCerts.add(newClientCertificate);
            }

            // reloadSigning is the on-commit callback, so the signing caches are cleared only
            // after the new certificates are committed.
            certificateCreateHelper.saveCertificateAndKeyPairInDb(newCerts,
                (context, replacementCerts) -> replacementCerts.forEach(cert -> cleanupCertsForReplacement(context, List.of(cert), false)), this::reloadSigning);
        } catch (Exception e) {
            LOG.error(e, "Failed to replace certificates which expire or expire soon");
        }
    }

}
