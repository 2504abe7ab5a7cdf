/*
 * Runs the VMA certificate authority: it creates or imports a root CA together with a signing
 * certificate and a client certificate, signs CSRs from devices, app clients and sites, and renews
 * signing and client certificates that are close to expiry. Signing runs locally with the live
 * CA's decrypted private key. When this server is a site whose CA is driven by its CVM, signing is
 * instead forwarded to the CVM over the VDS client. Two live-certificate caches and two
 * trust-anchor caches hold current state, and database changes that alter them clear the caches in
 * on-commit callbacks so the next read reloads. Trust-anchor changes reach listeners as a
 * configuration change with the VMA CA flag set.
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
import com.albenex.pss.manager.logic.certificates.create.VmAppClientCertificateGenerator;
import com.albenex.pss.manager.logic.certificates.create.VmaCaCvmSigningCertificateGenerator;
import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.KeySpecGenerationException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportResult;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportService;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImporterFactory;
import com.albenex.pss.manager.logic.certificates.importer.CertificateVerifier;
import com.albenex.pss.manager.logic.certificates.importer.ImportType;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementListener;
import com.albenex.pss.manager.logic.certificates.signing.CsrParser;
import com.albenex.pss.manager.logic.certificates.signing.CsrSigner;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerAuditHandler;
import com.albenex.pss.manager.logic.certificates.signing.CsrSignerDbHandler;
import com.albenex.pss.manager.logic.certificates.signing.KeyExtensionVerifier;
import com.albenex.pss.manager.logic.certificates.signing.LocalCsrSigningHandler;
import com.albenex.pss.manager.logic.certificates.signing.NotACaVerifier;
import com.albenex.pss.manager.logic.certificates.signing.RemoteCsrSigningHandler;
import com.albenex.pss.manager.logic.certificates.signing.X500NameVerifier;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepositoryImpl;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.CvmVmaCaConfiguration;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Also serves as the certificate-management listener, so deletions made elsewhere are audited
 * here, drop this class's caches on commit, and reset replicated metadata when a root goes.
 */
public class VmaCertLogic extends BaseLogic implements CertificateAuthorityManagementListener {
    private static final Log LOG = Log.makeLog();

    /**
     * Decrypts stored private keys, and through isKeyOk decides whether local signing is possible
     * at all.
     */
    private final KeyEncryptor keyEncryptor;
    /**
     * Holds the live VMA CA chain. Its leaf is the CA certificate used as issuer for local CSR
     * signing and as the root for generated keystores. Whether it keeps the CA's private key
     * locally is set by isCvmIssuingCerts.
     */
    private final LiveCertificateCache liveCertificateCache;
    /**
     * Holds the live VMA signing chain. A null value makes canSignConnectionInfoRightNow false and
     * forces renewal in checkForCertificateExpiry.
     */
    private final LiveCertificateCache liveSigningCertificateCache;
    /**
     * Trust anchors fed to the import verifier; cleared by clearCachedTrustAnchors and on
     * certificate deletion.
     */
    private final TrustAnchorCache vmaTrustAnchorCache;
    /**
     * Client trust anchors, exposed by getClientTrustRoots and cleared only through
     * clearClientTrustAnchors.
     */
    private final TrustAnchorCache clientTrustAnchorCache;
    private final VmaCertLogicFactories factories;
    private final PrivateKeyDecoder privateKeyDecoder;

    /**
     * Result of createKeyStoreWithClientCertificate: the stored root that issued the certificate,
     * the new client certificate, and a PKCS12 keystore holding the client key with the chain
     * client then root.
     */
    public record ClientCertificateInfo(StoredCertificate issuerCertificate, X509Certificate clientCertificate, KeyStore keyStore) {
    }

    /**
     * Only stores the collaborators; no cache is loaded and no setting is read here.
     */
    protected VmaCertLogic(Logic logic, PssServerListenerSet listeners,
                           KeyEncryptor keyEncryptor,
                           LiveCertificateCache liveCertificateCache,
                           LiveCertificateCache liveSigningCertificateCache,
                           TrustAnchorCache vmaTrustAnchorCache,
                           TrustAnchorCache clientTrustAnchorCache,
                           PrivateKeyDecoder privateKeyDecoder,
                           VmaCertLogicFactories factories) {
        super(logic, listeners);
        this.keyEncryptor = keyEncryptor;
        this.liveCertificateCache = liveCertificateCache;
        this.liveSigningCertificateCache = liveSigningCertificateCache;
        this.vmaTrustAnchorCache = vmaTrustAnchorCache;
        this.clientTrustAnchorCache = clientTrustAnchorCache;
        this.factories = factories;
        this.privateKeyDecoder = privateKeyDecoder;
    }

    /**
     * Unlike canSignCertificatesRightNow, this checks neither the key encryptor nor whether the
     * site delegates signing to the CVM.
     */
    public synchronized boolean canEnrollDevice() {
        // Is VM CA active, and is magic enabled?
        if (liveCertificateCache.get() == null) {
            return false;
        }
        return logic.getInitSettings().isVmaSecurityModelEnabled();
    }

    /**
     * Dispatches by deployment role. A site whose CA is driven by the CVM can sign only while
     * connected and while replication says the CVM can issue; otherwise the local checks apply,
     * and bypassFeatureFlag matters only there. Calling isCvmIssuingCerts here also refreshes the
     * live cache's local-private-key flag.
     */
    public synchronized boolean canSignCertificatesRightNow(boolean bypassFeatureFlag) {
        return isCvmIssuingCerts() ? canSignCertificatesRightNowAsSite() : canSignCertificatesRightNowAsCvm(bypassFeatureFlag);
    }

    /**
     * True only when this server connects to a VDS server, which makes it a site, and the init
     * settings hand the VMA CA to the CVM. Each call also updates the live certificate cache, so
     * the local-key flag follows setting changes the next time signing is checked.
     */
    private boolean isCvmIssuingCerts() {
        boolean isSite = logic.getSettings().getVdsConnectToServer();
        boolean cvmIssuesCerts = isSite && logic.getInitSettings().isVmaCaDrivenByCvm();
        // the live private key cache is used by the local CSR signing handler - we don't care if the private key gets replicated over the VDS
        liveCertificateCache.updateLocalPrivateKey(!cvmIssuesCerts);
        return cvmIssuesCerts;
    }

    /**
     * Requires a usable key encryptor and a live CA chain. The security-model setting is then
     * checked unless bypassed.
     */
    private boolean canSignCertificatesRightNowAsCvm(boolean bypassFeatureFlag) {
        if (!keyEncryptor.isKeyOk()) {
            return false;
        }
        if (liveCertificateCache.get() == null) {
            return false;
        }
        // Used by external agent server, which is always enabled. Management server must have magic enabled.
        return bypassFeatureFlag || logic.getInitSettings().isVmaSecurityModelEnabled();
    }

    public LiveCertificateCache getLiveCertificate() {
        return liveCertificateCache;
    }

    public LiveCertificateCache getLiveSigningCertificate() {
        return liveSigningCertificateCache;
    }

    /**
     * The VDS status monitor must be in SITE_CONNECTED state; a disconnected site reports false
     * without asking replication.
     */
    private boolean canSignCertificatesRightNowAsSite() {
        if (!logic.getVdsClient().getStatusMonitor().isState(VdsStatus.SITE_CONNECTED)) {
            return false;
        }
        return logic.replicationLogic().canCvmIssueCertificates();
    }

    /**
     * Needs the key encryptor, the security-model setting and a cached live signing chain. Unlike
     * canSignCertificatesRightNow, it never takes CVM-driven signing into account.
     */
    public synchronized boolean canSignConnectionInfoRightNow() {
        if (!keyEncryptor.isKeyOk()) {
            return false;
        }
        if (!logic.getInitSettings().isVmaSecurityModelEnabled()) {
            return false;
        }
        return this.findLiveSigningCert() != null;
    }

    protected void fireTrustAnchorsChanged() {
        fireConfigChange();
    }

    protected void fireActiveTrustRootChanged() {
        fireConfigChange();
    }

    /**
     * Trust-anchor changes and active-root changes both raise this same event, so listeners see
     * only the vmaCaChange flag and not which of the two happened.
     */
    private void fireConfigChange() {
        ConfigChangeInfo cci = new ConfigChangeInfo();
        cci.vmaCaChange = true;
        listeners.fireConfigurationChanged(cci);
    }

    /**
     * Builds a new CA hierarchy: a self-signed root valid from now until expiryDate, then a
     * signing certificate and a VMA client certificate, both signed with the root's private key.
     * The root's creation audit entry is written before anything is persisted. All three
     * certificates are saved in one helper call, which receives the cleanup callback for older
     * keys and createVmCaOnCommit to demote earlier roots. The trust-anchor cache is cleared
     * afterwards.
     */
    public synchronized StoredCertificate createRootCAAndSingingCert(VmCertificateDistinguishedNameAdto subject, Instant expiryDate, AuditSession auditSession) throws CertificateCreateException {
        CertificateCreateHelper helper = new CertificateCreateHelper(() -> logic.getContext(), keyEncryptor);

        // The same X.500 name serves as subject and, because the root is self-signed, as issuer.
        X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);

        Instant start = DateUtil.getInstantMs();

        // core CA
        KeyPairWithCertificate keyPairWithCert = helper.generateKeyPairAndSelfSingedCertificate(x500Name, start, expiryDate);
        logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                AuditTemplateType.VMA_CERT_CREATED_MANUAL, x500Name);
        // The root is stored as VMA_CA with a null issuer, which certificatesDeletedComplete
        // treats as a root.
        StoredCertificate certificateForDb = helper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CA, null, null);

        // signing CA
        StoredCertificate signingCertificate = createSigningCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);

        // vm API client certificate
        StoredCertificate vmClientCertificate = createVmaClientCertificate(helper, certificateForDb, keyPairWithCert.keyPair().getPrivate(), auditSession);

        // persist the entire chain
        helper.saveCertificateAndKeyPairInDb(List.of(certificateForDb, signingCertificate, vmClientCertificate),
                this::cleanupCertsForReplacement,
                this::createVmCaOnCommit);
        clearCachedTrustAnchors();

        // return the VMA CA certificate
        // it is used in scenarios where we don't care about the client certificate
        return certificateForDb;
    }

    private StoredCertificate createSigningCertificate(CertificateCreateHelper createHelper, StoredCertificate issuer, PrivateKey issuerPrivateKey, AuditSession auditSession) throws CertificateCreateException {
        // Validity comes from the signing-certificate length setting in days. The issuer name is
        // decoded from the stored issuer certificate, and the public web URI may be null.
        VmaCaCvmSigningCertificateGenerator signingCertGenerator = factories.vmCaCvmSigningCertificateGeneratorFactory().get(
                Duration.ofDays(logic.getInitSettings().getVmaSigningCertificateLengthDays()),
                issuerPrivateKey,
                getX500Name(issuer),
                logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = signingCertGenerator.generate();
        // The audit records the subject the generator assigned, not the issuer's name.
        logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                AuditTemplateType.VMA_SIGNING_CERT_CREATED, signingCertGenerator.getSigningCertificateX500Name());
        // Stored as VMA_SIGNING with its issuer set to the passed CA.
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_SIGNING, null, issuer);
    }


    /**
     * Same pattern as createSigningCertificate, except the generator gets the issuer certificate
     * itself instead of a validity length, and the result is stored as VMA_CLIENT.
     */
    private StoredCertificate createVmaClientCertificate(CertificateCreateHelper createHelper, StoredCertificate issuer, PrivateKey issuerPrivateKey, AuditSession auditSession) throws CertificateCreateException {
        VmAppClientCertificateGenerator vmClientCertGenerator = factories.vmaCaClientCertificateGeneratorFactory().get(
                issuer,
                issuerPrivateKey,
                getX500Name(issuer),
                logic.getSettings().getPublicWebUriOrNull());
        KeyPairWithCertificate keyPairWithCert = vmClientCertGenerator.generate();
        logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                AuditTemplateType.VMA_CLIENT_CERT_CREATED, vmClientCertGenerator.getClientCertificateX500Name());
        return createHelper.getCertificateToStoreInDb(keyPairWithCert, StoredCertificateType.VMA_CLIENT, null, issuer);
    }

    /**
     * Uses a decoder from the factories. On failure it logs the thumbprint and returns null
     * instead of throwing.
     */
    private X500Name getX500Name(StoredCertificate certificate) {
        CertificateX500NameDecoder certificateNameDecoder = factories.certificateX500NameDecoderFactory().get();
        try {
            return certificateNameDecoder.decode(certificate.getCertificate());
        } catch (GeneralSecurityException e) {
            // this should never happen because the certificate is valid at this point
            LOG.error(e, "Failed to decode cached certificate %s", certificate.getThumbprint());
            return null;
        }
    }

    /**
     * Passed to the helper as its on-commit step when a new root is saved. It demotes older live
     * roots in a separate context, and it schedules the trust-anchor event on the commit of the
     * context it is given.
     */
    private void createVmCaOnCommit(PssHibernateThreadContext ctxt, StoredCertificate certificate) {
        replaceActiveVmCa(certificate);
        ctxt.onCommit(this::fireTrustAnchorsChanged);
    }

    /**
     * Opens its own write context, so the demotion commits independently of any context the caller
     * holds.
     */
    protected void replaceActiveVmCa(StoredCertificate newCert) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            demoteOldActiveVmaCa(ctxt, newCert);
            ctxt.commit();
        }
    }

    /**
     * Each older live VMA_CA root relative to newCert loses its stored private key. The key row is
     * deleted and the certificate's reference is nulled and updated. The certificate row stays in
     * place but can no longer be used to sign.
     */
    private void demoteOldActiveVmaCa(PssHibernateThreadContext ctxt, StoredCertificate newCert) {
        List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert, StoredCertificateType.VMA_CA);
        for (StoredCertificate sc : oldTrustRoot) {
            StoredPrivateKey spk = sc.getPrivateKey();
            ctxt.db.privateKeys.delete(spk);
            sc.setPrivateKey(null);
            ctxt.db.certificates.update(sc);
        }
        // make sure next use will get a fresh certificate(chain)
        ctxt.onCommit(() -> {
            liveCertificateCache.clear();
            liveSigningCertificateCache.clear();
            fireActiveTrustRootChanged();
        });
    }

    /**
     * Reads the signing cache; returns null when no live signing chain exists.
     */
    public StoredCertificateChain findLiveSigningCert() {
        return liveSigningCertificateCache.get();
    }

    /**
     * Delegates unchanged to createDeviceCertCreationSpec.
     */
    public GenerateKeySpecAdto createDeviceClientCertCreationSpec(String did, String serialNumber) {
        return createDeviceCertCreationSpec(did, serialNumber);
    }

    /**
     * Builds the subject-name and extension maps a device uses for its CSR, which is the form
     * signDeviceClientCertRequest expects as originalKeySpec. A generation failure is rethrown as
     * an Error, which callers catching Exception will not intercept.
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
     * Queries the database in a read-only context on every call instead of using a cache.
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
     * Resolves the requester first. A device controller supplies the device and the audit
     * location; otherwise a dock controller supplies only its last known location, and an unknown
     * DID fails before any signing check. The CSR must then match the subject name and extensions
     * of the original key spec. A CVM-driven site forwards the PEM to the CVM; otherwise the CSR
     * is signed locally as VMA_DEVICE_CLIENT with the device-client lifetime.
     */
    public StoredCertificateChain signDeviceClientCertRequest(String deviceDid, String csrPem, GenerateKeySpecAdto originalKeySpec)
            throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {

        Device device;
        AuditLocation auditLocation;
        DeviceController dc = logic.deviceLogic().findDeviceController(deviceDid);
        if (dc == null) {
            // check if it is a dock controller
            DockControllerController dockController = logic.dockControllerLogic().findDockController(deviceDid);
            if (dockController == null) {
                throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
            }
            // Dock controllers have no Device record, so their audit entry carries only the
            // location.
            device = null;
            auditLocation = dockController.getLastKnownLocation();
        } else {
            device = dc.getDevice();
            auditLocation = dc.getAuditLocation();
        }

        // The feature flag is not bypassed here, so device enrollment needs the security model
        // enabled.
        if (!canSignCertificatesRightNow(false)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        // Check that the did is accurate
        new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
        new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);

        // On the remote path the audit handler below is never built. The remote signer gets the
        // raw PEM and a VMA_CA chain importer that fires the trust-anchor event.
        if (isCvmIssuingCerts()) {
            RemoteCsrSigningHandler remoteCsrSigner = new RemoteCsrSigningHandler(getLogic().getVdsClient(),
                    new PssDatabaseContextProviderImpl(logic),
                    new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged));
            return remoteCsrSigner.sign(StoredCertificateType.VMA_DEVICE_CLIENT, csrPem);
        }

        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
                getLogic().auditLogic(),
                AuditEntryBuilder.create(AuditSession.SYSTEM)
                        .withAffectedDevice(device)
                        .withLocation(auditLocation),
                AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED, null);
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_DEVICE_CLIENT, getInitSettings().getVMADeviceClientCertificateLengthDays());
    }

    /**
     * Signs a CSR on behalf of a site. It checks only that the payload is present and that the CSR
     * does not request CA status, and it passes the site name to the audit entry. Signing is
     * always local, with the device-client lifetime.
     */
    public StoredCertificateChain signDeviceClientCertRequestForSite(String csrPem, String siteName) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        new NotACaVerifier().verify(csr);

        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
                getLogic().auditLogic(),
                AuditEntryBuilder.create(AuditSession.SYSTEM),
                AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED_FOR_SITE, siteName);
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_DEVICE_CLIENT, getInitSettings().getVMADeviceClientCertificateLengthDays());
    }

    /**
     * Signs with the live CA leaf as issuer. The CSR signer gets the decoded issuer certificate
     * and its decrypted private key, the DB handler stores the result as the given type linked to
     * that issuer, and the audit handler records it. durationDays sets the validity, for example
     * the device-client or signing length setting.
     */
    private StoredCertificateChain signVerifiedCsr(CsrSignerAuditHandler auditHandler, PKCS10CertificationRequest csr, StoredCertificateType type, int durationDays) throws KeyInvalidException, DecryptionFailureException, GeneralSecurityException, EncryptionKeyException, CertificateLogic.CertificateSigningException {
        // getting the leaf will fail hard on unit tests, as we currently have noway to wait for the CA to get created async
        StoredCertificate issuer = liveCertificateCache.get().getLeafCert();

        LocalCsrSigningHandler localCsrSigner = new LocalCsrSigningHandler(
                new CsrSigner(new X509Decoder().decode(issuer), getPrivateKeyForSigning(issuer)),
                new CsrSignerDbHandler(new PssDatabaseContextProviderImpl(logic), type, issuer),
                Duration.ofDays(durationDays), auditHandler);
        return localCsrSigner.sign(csr);
    }

    /**
     * App clients are signed with the feature flag bypassed, so this works while the security
     * model is off, as long as a key and a live CA exist. The CSR subject must match csrTemplate
     * and must not request CA status. Remote and local signing both store the result as
     * TRANSFER_AGENT_CLIENT, and only the decoded leaf is returned, not the chain.
     */
    public X509Certificate createAppClientCertificate(String clientId, Map<String, String> csrTemplate, String csrPem) throws GeneralSecurityException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException, CertificateLogic.CertificateSigningException {
        if (!canSignCertificatesRightNow(true)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        // check the DID is accurate
        new X500NameVerifier(csrTemplate).verify(csr);
        new NotACaVerifier().verify(csr);

        StoredCertificateChain storedCertificate;
        if (isCvmIssuingCerts()) {
            RemoteCsrSigningHandler remoteCsrSigner = new RemoteCsrSigningHandler(getLogic().getVdsClient(),
                    new PssDatabaseContextProviderImpl(logic),
                    new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged));
            storedCertificate = remoteCsrSigner.sign(StoredCertificateType.TRANSFER_AGENT_CLIENT, csrPem);
        } else {
            CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
                    getLogic().auditLogic(),
                    AuditEntryBuilder.create(AuditSession.SYSTEM)
                            .withClient(clientId),
                    AuditTemplateType.VMA_APP_CLIENT_CERT_CREATED, null);
            storedCertificate = signVerifiedCsr(auditHandler, csr, StoredCertificateType.TRANSFER_AGENT_CLIENT, getInitSettings().getVMATransferAgentClientCertificateLengthDays());
        }

        return CertificateUtil.decodeCert(storedCertificate.getLeafCert().getCertificate());
    }

    /**
     * Returns the leaf of the live CA chain, which is the active VMA CA, or null with a warning
     * when nothing is cached.
     */
    public StoredCertificate getVmaRootStoredCertificate() {
        StoredCertificateChain vmaRoot = liveCertificateCache.get();
        if (vmaRoot == null) {
            LOG.warn("No VMA root certificate found");
            return null;
        }

        return vmaRoot.getLeafCert();
    }

    /**
     * Same lookup as getVmaRootStoredCertificate, rendered as PEM text.
     */
    public String getVmaRootPem() {
        StoredCertificateChain vmaRoot = liveCertificateCache.get();
        if (vmaRoot == null) {
            LOG.warn("No VMA root certificate found");
            return null;
        }

        return CertificateUtil.certToPem(vmaRoot.getLeafCert().getCertificate());
    }

    /**
     * Returns null for an unknown id, a withdrawn certificate or any type other than VMA_CA, so
     * callers only ever get current VMA CA certificates.
     */
    public StoredCertificate fetchCertificate(long certificateId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            if (sc == null || sc.getWithdrawnDate() != null || !sc.isType(StoredCertificateType.VMA_CA)) {
                return null;
            }
            return sc;
        }
    }

    /**
     * Issues a client certificate straight from the VMA root, without a CSR. It decrypts the
     * root's private key, creates a fresh key pair and signs a certificate for subject with the
     * root's subject as issuer. Returns null when no root is live. The keystore exists only in
     * memory, and password protects its key entry.
     */
    public ClientCertificateInfo createKeyStoreWithClientCertificate(String subject,
                                                                     String password)
            throws GeneralSecurityException, KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, IOException {
        StoredCertificate vmaRootStoredCertificate = getVmaRootStoredCertificate();
        if (vmaRootStoredCertificate == null) {
            return null;
        }

        X509Certificate rootCertificate = CertificateUtil.decodeCert(vmaRootStoredCertificate.getCertificate());
        PrivateKey issuerPrivateKey = getIssuerPrivateKey(vmaRootStoredCertificate.getPrivateKey());
        // Validity starts now and is capped at the root's expiry; see getClientCertificateDates.
        Pair<Instant, Instant> certificateDates = getClientCertificateDates(vmaRootStoredCertificate.getExpiryDate());

        KeyPair clientKeyPair = CertificateUtil.createKeyPair();

        X509Certificate clientCertificate = CertificateUtil.createClientCertificate(new X500Name(subject),
                clientKeyPair.getPublic(),
                CertificateUtil.convertX500PrincipalToX500Name(rootCertificate.getSubjectX500Principal()),
                issuerPrivateKey,
                certificateDates.getLeft(),
                certificateDates.getRight());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before use. Loading with a null stream and password creates an
        // empty keystore; without it, setKeyEntry throws.
        keyStore.load(null, null);
        // The chain runs leaf first, then root, as a key-entry chain must.
        keyStore.setKeyEntry("ECMS Private Key", clientKeyPair.getPrivate(), password.toCharArray(), new Certificate[]{ clientCertificate, rootCertificate });

        return new ClientCertificateInfo(vmaRootStoredCertificate, clientCertificate, keyStore);
    }

    /**
     * Decrypts the scrambled key bytes without a key id, then decodes them with the algorithm
     * recorded beside the key.
     */
    PrivateKey getIssuerPrivateKey(StoredPrivateKey privateKey) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, GeneralSecurityException {
        byte[] privateKeyBytes = keyEncryptor.decryptBytes(privateKey.getScrambledPrivateKey());
        return privateKeyDecoder.decodePrivateKey(privateKeyBytes, privateKey.getPrivateKeyAlgorithm());
    }

    /**
     * Verifies an uploaded CA, with or without a private key and chain, against the VMA trust
     * anchors and the CA length setting. Outside a dry run it also generates a signing certificate
     * and a client certificate from the imported CA's private key and persists everything with the
     * cleanup callback. A key-bearing import also demotes the previous roots in the same context.
     * The audit entry is written only after commit, so an import or commit that throws logs
     * nothing.
     */
    public synchronized StoredCertificate importCertificate(boolean dryRun, byte[] certificateBytes, String password, AuditSession auditSession) throws GeneralSecurityException, ScrambleKeyMissingException, CertificateImportException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException, EncryptionFailureException, CertificateCreateException {
        CertificateVerifier certificateVerifier = new CertificateVerifier(
                "VMA",
                Duration.ofDays(logic.getInitSettings().getVmaCaCertificateLengthDays()),
                vmaTrustAnchorCache.get()
        );

        CertificateImportResult result;
        // Stays null in a dry run, which is why the audit call below is guarded by the same flag.
        AuditTemplateTypeWithArgs auditInfo = null;
        // Import, generation, persistence and demotion share one write context and one commit.
        try (PssHibernateThreadContext ctxt = getContext()) {
            CertificateImporterFactory certificateImporterFactory = new CertificateImporterFactory(certificateVerifier, StoredCertificateType.VMA_CA, keyEncryptor, password, ctxt);
            CertificateImportService certificateImportService = new CertificateImportService(certificateImporterFactory, ctxt);

            // this is the main part that can throw CertImportExceptions
            result = certificateImportService.tryImport(certificateBytes);

            if (!dryRun) {
                // store the CA
                StoredCertificate vmca = result.certificates().get(0);
                CertificateCreateHelper certificateCreateHelper = new CertificateCreateHelper(() -> this.logic.getContext(), this.logic.getKeyEncryptor());
                StoredCertificate signingCertificate = createSigningCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                StoredCertificate vmaClientCertificate = createVmaClientCertificate(certificateCreateHelper, vmca, result.privateKey(), auditSession);
                auditInfo = getAuditInfo(result);
                // The new certificates are appended after the imported chain, so index 0 still
                // refers to the CA for the return value and for the demotion of the old roots.
                result.certificates().addAll(List.of(signingCertificate, vmaClientCertificate));
                certificateImportService.processAndPersist(result, this::cleanupCertsForReplacement);

                // Deferred to commit, so the trust-anchor cache and listeners change only once the
                // new root is stored.
                ctxt.onCommit(this::clearCachedTrustAnchors);
                // Only an import that carries a private key becomes the active CA. A trust-only
                // import is stored without replacing the signer. The old roots are demoted in
                // this same context, so the demotion commits together with the new root.
                if (result.importType() == ImportType.ACTIVE_CA) {
                    demoteOldActiveVmaCa(ctxt, result.certificates().get(0));
                }
            }
            // The commit also runs in a dry run, which then just returns the first parsed
            // certificate.
            ctxt.commit();
        }
        if (!dryRun) {
            logic.auditLogic().log(new AuditEntryBuilder().withAuditSession(auditSession), auditInfo);
        }
        return result.certificates().get(0);
    }

    /**
     * The chain length counts the imported certificates, read before the generated ones are
     * appended. For example, a key-bearing import of a single CA takes the private key template.
     */
    private AuditTemplateTypeWithArgs getAuditInfo(CertificateImportResult importResult) {
        // Examples: a three-certificate chain without a key yields VMA_CERT_IMPORTED_WITH_CHAIN
        // with arguments [3, subject], and a key-bearing chain of two yields the
        // private-key-and-chain template with [2, subject]. When the chain length is present, it
        // comes before the subject name.
        ArrayList<Object> args = new ArrayList<>();
        int chainLength = importResult.certificates().size();
        boolean hasPrivateKey = importResult.importType() == ImportType.ACTIVE_CA;
        boolean hasChain = chainLength > 1;
        AuditTemplateType type;
        if (hasChain) {
            args.add(chainLength);
            if (hasPrivateKey) {
                type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_PRV_KEY_AND_CHAINED_CERT;
            } else {
                type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_CHAIN;
            }
        } else if (hasPrivateKey) {
            type = AuditTemplateType.VMA_CERT_IMPORTED_WITH_PRV_KEY;
        } else {
            type = AuditTemplateType.VMA_CERT_IMPORTED;
        }
        args.add(importResult.subjectName());
        return new AuditTemplateTypeWithArgs(type, args);
    }

    /**
     * Applies CA metadata replicated from the CVM, and only when this server's VMA CA is driven by
     * the CVM. Missing metadata, a non-live CA or an empty certificate is ignored without an
     * error.
     */
    public void importCvmMetadata(CvmVmaCaConfiguration cvmVmaCaConfiguration) throws GeneralSecurityException {
        if (!logic.getInitSettings().isVmaCaDrivenByCvm()) {
            return;
        }
        CertificateConfigurationMetadata.CaMetadata vmaCa = cvmVmaCaConfiguration.vmaCa;
        if (vmaCa == null || !vmaCa.live || StringUtil.isEmpty(vmaCa.cert)) {
            return;
        }

        try (PssHibernateThreadContext ctxt = getContext()) {
            // The predicate passed to the importer is true for certificates that the live cache
            // classifies as INACTIVE.
            CaMetadataImporter importer = new CaMetadataImporter(ctxt,
                    StoredCertificateType.VMA_CA,
                    cert -> liveCertificateCache.getActiveFor(cert) == CertActiveState.INACTIVE);
            boolean trustRootsChanged = importer.importMetadata(List.of(cvmVmaCaConfiguration.vmaCa));
            // Trust anchors are cleared only when the importer reports a change, and only after
            // commit.
            if (trustRootsChanged) {
                ctxt.onCommit(this::clearCachedTrustAnchors);
            }
            ctxt.commit();
        }
    }

    /**
     * Clears only the VMA trust-anchor cache, not the client one, then fires the configuration
     * change.
     */
    protected synchronized void clearCachedTrustAnchors() {
        vmaTrustAnchorCache.clear();
        fireTrustAnchorsChanged();
    }

    /**
     * Hands the threshold to both live caches' cleanup, signing cache first.
     */
    synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
        liveSigningCertificateCache.cleanup(expiryThreshold);
        liveCertificateCache.cleanup(expiryThreshold);
    }

    /**
     * Example: if the root expires in 400 days, the end date is the root's expiry; if it expires
     * in 5000 days, the end date is now plus 3650 days. The start date uses Instant.now directly,
     * not DateUtil.
     */
    private static Pair<Instant, Instant> getClientCertificateDates(Instant rootExpireDate) {
        Instant startDate = Instant.now();
        Instant endDate = startDate.plus(3650, ChronoUnit.DAYS);
        if (endDate.isAfter(rootExpireDate)) {
            endDate = rootExpireDate;
        }

        return Pair.of(startDate, endDate);
    }

    /*
     * Unit test methods
     */
    public StoredCertificateChain unitTest_ensureRootCertificateCreated() throws CertificateCreateException {
        // Creates a root valid for 365 days with a fixed common name under the system audit
        // session, then wraps the returned root in a chain.
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        subject.commonName = "UnitTest auto CA";
        return StoredCertificateChain.from(createRootCAAndSingingCert(subject, DateUtil.getInstantMs().plus(365, ChronoUnit.DAYS),
                AuditSession.SYSTEM));
    }

    /**
     * delete the private keys of all VMA certificate types
     * deletes all certificates if in unit-test mode
     */
    synchronized void deleteAllPrivateKeys(boolean deleteCertsForUnitTests) {
        // With deleteCertsForUnitTests false, the private keys of the VMA_CERT_TYPES set are
        // deleted with an empty exclusion set, so no thumbprint is spared, while the certificates
        // stay. Both live caches and the trust anchors are cleared on commit, which also fires the
        // trust-anchor event.
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (deleteCertsForUnitTests) {
                ctxt.db.certificates.deleteAllOfType(StoredCertificateType.VMA_CERT_TYPES);
                ctxt.db.certificates.deleteAll();
            } else {
                ctxt.db.certificates.deletePrivateKeysForTypes(StoredCertificateType.VMA_CERT_TYPES, Set.of());
            }
            ctxt.onCommit(() -> {
                this.liveCertificateCache.clear();
                this.liveSigningCertificateCache.clear();
                this.clearCachedTrustAnchors();
            });
            ctxt.commit();
        }
    }

    /*
     * Helpers
     */

    private PrivateKey getPrivateKeyForSigning(StoredCertificate issuer) throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException, GeneralSecurityException {
        // Unlike getIssuerPrivateKey, this passes the stored key id along with the scrambled bytes
        // when decrypting, then decodes with the recorded algorithm. An issuer with no private key
        // raises NullPointerException.
        StoredPrivateKey issuerPrivateKey = issuer.getPrivateKey();
        return this.privateKeyDecoder.decodePrivateKey(
                keyEncryptor.decryptBytes(issuerPrivateKey.getKeyId(), issuerPrivateKey.getScrambledPrivateKey()),
                issuerPrivateKey.getPrivateKeyAlgorithm()
        );
    }

    /**
     * Produces the kind of spec that signSiteSigningCert expects as originalKeySpec. A key-spec
     * failure is rethrown as an Error.
     */
    public GenerateKeySpecAdto createSiteSigningCertCreationSpec(VdsSiteController site) {
        liveCertificateCache.get();
        GenerateKeySpecProvider generateKeySpecProvider = factories.generateKeySpecProviderFactory().createForVmSigningSite(site);
        try {
            return generateKeySpecProvider.generate();
        } catch (KeySpecGenerationException e) {
            LOG.error(e, "Failed to generate site key spec for %s", site.getName());
            throw new Error(e);
        }
    }

    /**
     * The site side of signing-certificate creation. It generates a local key pair, builds a CSR
     * from the CVM's key spec and sends it as a VMA_SIGNING request through sendCsrFunc. On
     * success, the first certificate of the returned chain is stored as the VMA_SIGNING
     * certificate together with the new private key. The rest of the chain is imported as VMA_CA,
     * and trust anchors are cleared on commit.
     */
    public void createSiteCertFromCvmKeySpec(GenerateKeySpecAdto keySpec, SendCsrFunc sendCsrFunc) throws InterruptedException, GeneralSecurityException, OperatorCreationException, IOException, Transport.TransportException, ScrambleKeyMissingException {
        KeyPair keyPair = CertificateUtil.createKeyPair();
        PKCS10CertificationRequest csr = CertificateUtil.createCsr(keySpec.x500NameMap, keySpec.extensionsMap, keyPair);
        VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
        adto.purpose = VdsSiteCsrPurpose.VMA_SIGNING;
        adto.csr = CertificateUtil.certToPem(csr.getEncoded());
        LOG.info("Sending VMA signing cert creation request to CVM");
        VdsResponse r = sendCsrFunc.sendCsr(adto);
        // A non-OK response ends the method after logging, and the generated key pair is never
        // stored.
        if (!r.isOk()) {
            LOG.info("Error creating footage signing CA via CVM %s", r);
        } else {
            List<X509Certificate> certificateChain = CertificateAuthorityLogicHelper.extractX509ChainFromCvmCertificateAdto(r);
            // The first element of the chain is taken as the certificate signed for this site's
            // key pair.
            X509Certificate signedCertificate = certificateChain.getFirst();
            LOG.info("Storing site VMA signing CA cert subject:%s issuer:%s", signedCertificate.getSubjectX500Principal(), signedCertificate.getIssuerX500Principal());
            logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM),
                    AuditTemplateType.VMA_SITE_SIGNING_CERT_STORE);
            StoredPrivateKey spk;
            StoredCertificate sc;
            try {
                // Wrapping the private key uses keyEncryptor, and its encryption exceptions are
                // rethrown as GeneralSecurityException.
                spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPair.getPrivate());
                sc = new StoredCertificate(StoredCertificateType.VMA_SIGNING, null, signedCertificate, spk, null, true);
            } catch (EncryptionKeyException|EncryptionFailureException e) {
                throw new GeneralSecurityException("Error during encryption of the private key", e);
            }
            // The lock covers only the database writes, so the network round trip to the CVM above
            // runs without holding this object's monitor.
            synchronized (this) {
                try (PssHibernateThreadContext ctxt = getContext()) {
                    // The key is saved before the certificate that references it.
                    ctxt.db.privateKeys.save(spk);
                    ctxt.db.certificates.save(sc);

                    CertificateChainImporter chainImporter = new CertificateChainImporter(StoredCertificateType.VMA_CA, this::fireTrustAnchorsChanged);
                    chainImporter.importChain(ctxt, sc, certificateChain);
                    ctxt.onCommit(this::clearCachedTrustAnchors);

                    // replaceActiveVmCa opens its own context and commits the demotion of older
                    // live VMA_CA roots, relative to sc, before this context commits.
                    replaceActiveVmCa(sc);
                    ctxt.commit();
                }
            }
        }
    }

    /**
     * The CVM side of site signing-certificate creation. After the capability check, the CSR must
     * match the subject and extensions of the key spec. It is then signed locally by the live CA
     * as a VMA_SIGNING certificate with the signing-certificate length; this path never forwards
     * to a CVM.
     */
    public StoredCertificateChain signSiteSigningCert(String siteName, String csrPem, GenerateKeySpecAdto originalKeySpec) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        if (!canSignCertificatesRightNow(false)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);
        // Check that the did is accurate
        new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
        new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);

        CsrSignerAuditHandler auditHandler = new CsrSignerAuditHandler(
                getLogic().auditLogic(),
                AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.VMA_SITE_SIGNING_CERT_CREATED, siteName);
        return signVerifiedCsr(auditHandler, csr, StoredCertificateType.VMA_SIGNING, getInitSettings().getVmaSigningCertificateLengthDays());
    }

    /**
     * Called with the certificates being saved, whose thumbprints are excluded so only older keys
     * are deleted. The list must be non-empty, because its first element decides the branch.
     * Example: saving [CA, signing, client] deletes other keys of all three types, while a renewal
     * saving only [client] deletes only other VMA_CLIENT keys.
     */
    private void cleanupCertsForReplacement(PssHibernateThreadContext context, List<StoredCertificate> newCerts) {
        StoredCertificate newCert = newCerts.get(0);
        Set<String> excludedThumbprints = newCerts.stream().map(StoredCertificate::getThumbprint).collect(java.util.stream.Collectors.toSet());
        // when replacing a CA, delete the private keys of the previous CA chain
        // otherwise delete the private keys of the certificate type we override
        if (newCert.isType(StoredCertificateType.VMA_CA)) {
            // if we are using private key replication, then to avoid key pair mismatch on the site we need to remove the old private keys
            context.db.certificates.deletePrivateKeysForTypes(Set.of(
                    StoredCertificateType.VMA_CA,
                    StoredCertificateType.VMA_SIGNING,
                    StoredCertificateType.VMA_CLIENT), excludedThumbprints);
        } else {
            if (newCerts.stream().anyMatch(c -> c.isType(StoredCertificateType.VMA_SIGNING))) {
                // we have no way of knowing which CA issued this signing cert, so to play it safe delete these keys
                context.db.certificates.deletePrivateKeysForTypes(Set.of(StoredCertificateType.VMA_SIGNING), excludedThumbprints);
            }
            if (newCerts.stream().anyMatch(c -> c.isType(StoredCertificateType.VMA_CLIENT))) {
                // we have no way of knowing which CA issued this client cert, so to play it safe delete these keys
                context.db.certificates.deletePrivateKeysForTypes(Set.of(StoredCertificateType.VMA_CLIENT), excludedThumbprints);
            }
        }
    }

    /**
     * Only audits the identifier; cache invalidation happens in certificateDeletedOnCommit.
     */
    @Override
    public void certificateDeleted(String identifier, AuditSession auditSession) {
        logic.auditLogic().logAudit(
                new AuditEntryBuilder().withAuditSession(auditSession),
                AuditTemplateType.VMA_CERT_DELETED, identifier);
    }

    @Override
    public void certificateDeletedOnCommit() {
        this.liveSigningCertificateCache.clear();
        this.liveCertificateCache.clear();
        this.vmaTrustAnchorCache.clear();
    }

    @Override
    public void certificatesDeletedComplete(StoredCertificate certificate) {
        // If a root certificate is removed, then this must be a site and may have received a new CA from it's CVM.
        // Clear all cached replicated certificate metadata so that it will be requested via the replication channel again to keep it in sync.
        if (certificate.getIssuer() == null) {
            logic.certificateLogic().clearReplicatedCertificateMetadata();
        }
    }

    /**
     * Renewal runs only when signing is possible with the feature flag bypassed. Each certificate
     * is checked on its own, and only those close to expiry are regenerated, all under this
     * object's lock.
     */
    public synchronized void checkForCertificateExpiry() {
        if (!canSignCertificatesRightNow(true)) {
            return;
        }

        Instant now = DateUtil.getInstant();
        boolean replaceSigningCertificate = checkIfSigningCertificateNeedsReplaced(now);
        boolean replaceClientCertificate = checkIfVmaClientCertificateNeedsReplaced(now);

        if (replaceSigningCertificate || replaceClientCertificate) {
            doCertificateReplacements(replaceSigningCertificate, replaceClientCertificate);
        }
    }

    private boolean checkIfSigningCertificateNeedsReplaced(Instant now) {
        // Example: with a minimum remaining duration of 30 days, a signing leaf expiring 20 days
        // from now is replaced and one expiring in 45 days is kept. A missing chain is always
        // replaced.
        Instant maximumCertExpiry = now.plus(getInitSettings().getVmaSigningCertificateMinimumRemainingDurationDays(), ChronoUnit.DAYS);
        StoredCertificateChain signingCertificate = liveSigningCertificateCache.get();
        return signingCertificate == null || signingCertificate.getLeafCert().getExpiryDate().isBefore(maximumCertExpiry);
    }

    private boolean checkIfVmaClientCertificateNeedsReplaced(Instant now) {
        // Check the client certificate
        Instant maximumCertExpiry = now.plus(getInitSettings().getVmaClientCertificateMinimumRemainingDurationDays(), ChronoUnit.DAYS);
        // The lambda gives the repository a read-only or writable context on request. A null from
        // getActive also triggers replacement.
        VmAppClientCertificateRepositoryImpl clientCertificateProvider = new VmAppClientCertificateRepositoryImpl(readOnly -> readOnly ? logic.getReadOnlyContext() : logic.getContext());
        StoredCertificate clientCertificate = clientCertificateProvider.getActive();
        return clientCertificate == null || clientCertificate.getExpiryDate().isBefore(maximumCertExpiry);
    }

    /**
     * New certificates are issued by the live CA using its decrypted key and saved together. The
     * cleanup callback removes older keys of the replaced types, and reloadSigning clears the
     * signing cache on commit. Any exception is logged and swallowed, so the next expiry check
     * evaluates again and retries.
     */
    private void doCertificateReplacements(boolean signing, boolean client) {
        try {
            StoredCertificate vmca = getLiveCertificate().get().getLeafCert();
            PrivateKey vmcaPrivateKey = getPrivateKeyForSigning(vmca);

            List<StoredCertificate> newCerts = new ArrayList<>();
            CertificateCreateHelper certificateCreateHelper = new CertificateCreateHelper(() -> logic.getContext(), logic.getKeyEncryptor());

            if (signing) {
                LOG.info("Signing certificate is expired or will expire soon, replacing");
                StoredCertificate newSigningCertificate = createSigningCertificate(certificateCreateHelper, vmca, vmcaPrivateKey, AuditSession.SYSTEM);
                newCerts.add(newSigningCertificate);
            }

            if (client) {
                LOG.info("VMCA client certificate is expired or will expire soon, replacing");
                StoredCertificate newClientCertificate = createVmaClientCertificate(certificateCreateHelper, vmca, vmcaPrivateKey, AuditSession.SYSTEM);
                newCerts.add(newClientCertificate);
            }

            certificateCreateHelper.saveCertificateAndKeyPairInDb(newCerts, this::cleanupCertsForReplacement, this::reloadSigning);
        } catch (Exception e) {
            LOG.error(e, "Failed to replace certificates which expire or expire soon");
        }
    }

    /**
     * Ignores both arguments. Clearing the signing cache lets the next read load the new chain,
     * even when only the client certificate changed.
     */
    private void reloadSigning(PssHibernateThreadContext pssHibernateThreadContext, StoredCertificate certificate) {
        liveSigningCertificateCache.clear();
    }
}
