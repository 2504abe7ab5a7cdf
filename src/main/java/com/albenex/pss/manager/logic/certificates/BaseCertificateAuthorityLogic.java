package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.certificates.CertificateLogic.CertificateSigningException;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;

/**
 * A certificate authority that manages a public key store of any {@link StoredCertificate#getType()}.
 */
public abstract class BaseCertificateAuthorityLogic extends BaseCertLogic {
    private static final Log LOG = Log.makeLog();

    private final CertificateAuthorityContext context;

    private CachedCert cachedRoot;
    private Set<TrustAnchor> cachedTrustAnchors;

    protected BaseCertificateAuthorityLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor,
            CertificateAuthorityContext context) {
        super(logic, listeners, keyEncryptor);
        this.context = context;
    }

    /**
     * When a certificate is created or imported in a transaction calls this to create any associated transaction
     * events.
     */
    @Override
    protected void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc) {
        // Only certificates of this authority's own type change its trust roots; other types pass
        // through without touching the caches or firing events.
        if (sc.isType(context.type())) {
            // some trust anchor was changed, so remove the old one
            replaceActiveTrustRoot(sc);
            // Listeners are told only after commit, so a rolled-back transaction never announces
            // anchors that were not stored.
            ctxt.onCommit(this::clearCachedTrustAnchors);
        }
    }

    /**
     * Returns all certificates that are signed by no other certificate. This typically consists of a single certificate,
     * but is a list to allow removal of expired roots and introduction of another root.
     */
    public List<StoredCertificate> getTrustRoots() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.certificates.findAllRoot(context.type(), false);
        }
    }

    /**
     * Return a trust anchor for each live trust root. This is used when validating a new certificate, to find if there
     * is an existing certificate that it might have been signed by.
     */
    public synchronized Set<TrustAnchor> getTrustAnchors() {
        // The set is built lazily from the database once and reused until clearCachedTrustAnchors,
        // deleteCertificate or deleteAllPrivateKeys resets it to null.
        if (cachedTrustAnchors == null) {
            cachedTrustAnchors = new HashSet<>();
            for (StoredCertificate storedCertificate : getTrustRoots()) {
                try {
                    X509Certificate cert = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                    cachedTrustAnchors.add(new TrustAnchor(cert, null));
                } catch (Throwable t) {
                    LOG.error(t, "Failed to parse stored trust anchor %s", storedCertificate.getId());
                    // A single unparsable root aborts the whole set and returns null, and the
                    // cache is reset so later calls build the set again.
                    cachedTrustAnchors = null;
                    return null;
                }
            }
        }
        return cachedTrustAnchors;
    }

    protected synchronized void clearCachedTrustAnchors() {
        cachedTrustAnchors = null;
        fireTrustAnchorsChanged();
    }

    /**
     * Test helper method to ensure a public CA that can sign certificates exists.
     *
     * @return A new {@link StoredCertificateChain} for a self-signed root certificate and private key.
     */
    public StoredCertificateChain unitTest_ensureRootCertificateCreated()
            throws GeneralSecurityException, ScrambleKeyMissingException, EncryptionKeyException {
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        subject.commonName = "UnitTest auto CA";
        return StoredCertificateChain.from(createReplacementTrustAnchor(subject, DateUtil.getInstantMs()
                .plus(365L, ChronoUnit.DAYS), AuditSession.SYSTEM));
    }

    private String getX500Organisation() {
        String parentOrganisation = getCachedX500Property(BCStyle.O);
        // The subject of the cached root wins, so new device certificates keep the organisation of
        // the issuing root.
        return Objects.requireNonNullElseGet(parentOrganisation, this::getDefaultX500Organisation);
    }

    private String getDefaultX500Organisation() {
        return logic.getSettings().getPublicWebUri().orElse("VideoManager " + Basestation.LOCAL.getUuid());
    }

    private String getX500OrganisationalUnit() {
        return getCachedX500Property(BCStyle.OU);
    }

    private String getCachedX500Property(ASN1ObjectIdentifier oid) {
        CachedCert cached = cachedRoot;
        return cached != null && cached.x509 != null 
                ? CertificateUtil.getX500NameString(cached.x509.getSubject(), oid) 
                : null;
    }

    public synchronized boolean canSignCertificatesRightNow(boolean bypassFeatureFlag) {
        // Without a usable key encryptor the stored private key cannot be decrypted, so a live
        // root alone is not enough. The bypass flag has no effect here.
        if (!keyEncryptor.isKeyOk()) {
            return false;
        }

        return findLiveRootCert() != null;
    }

    protected void importChain(PssHibernateThreadContext ctxt, StoredCertificate leaf, List<X509Certificate> chain)
            throws GeneralSecurityException {
        // Index 0 is the leaf, which the caller has already saved; a chain of one or zero entries
        // imports nothing.
        if (chain.size() > 1) {
            StoredCertificate last = leaf;
            // first is already saved
            for (int i = 1; i < chain.size(); i++) {
                X509Certificate certificate = chain.get(i);
                StoredCertificate sc = new StoredCertificate(context.type(), null, certificate, null, null, true);
                StoredCertificate existing = ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
                boolean rootReinstated;
                if (existing != null) {
                    sc = existing;
                    // An existing parent that had been withdrawn is brought back into use, and
                    // that counts as a trust anchor change just like a newly added parent.
                    rootReinstated = sc.getWithdrawnDate() != null;
                    sc.setWithdrawnDate(null);
                    // The child is linked to the stored row instead of the freshly built
                    // duplicate, so each thumbprint is held only once.
                    last.setIssuer(sc);
                } else {
                    // add transient
                    last.setIssuer(sc);
                    last = sc;
                    rootReinstated = false;
                }

                // At this point last is the new parent only when it was not found; for an existing
                // parent last is still the previous child.
                if (last.isTransient() || rootReinstated) {
                    ctxt.onCommit(this::clearCachedTrustAnchors);
                }
                if (last.isTransient()) {
                    ctxt.db.certificates.save(last);
                }
                // Each step moves one level up, so the next certificate in the chain becomes the
                // issuer of this one.
                last = sc;
            }
        }
    }

    /**
     * We must only have one active trust root at a time. Find old roots and delete their private keys, then signal to
     * recache the trust anchor list.
     */
    protected void replaceActiveTrustRoot(StoredCertificate newCert) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Old roots keep their certificates for validation but lose private keys, so only the
            // new root can sign.
            List<StoredCertificate> oldTrustRoot = ctxt.db.certificates.findOldLiveTrustRoot(newCert, context.type());
            for (StoredCertificate sc : oldTrustRoot) {
                StoredPrivateKey spk = sc.getPrivateKey();
                ctxt.db.privateKeys.delete(spk);
                sc.setPrivateKey(null);
                ctxt.db.certificates.update(sc);
            }

            // The cached root is dropped after commit so the next lookup reads the new root from
            // the database.
            ctxt.onCommit(() -> {
                synchronized (this) {
                    this.cachedRoot = null;
                }
                fireActiveTrustRootChanged();
            });
            ctxt.commit();
        }
    }

    /**
     * Called when the logic should check it's cached certificates for expiry.
     *
     * @param expiryThreshold The cached root is dropped if it expires before this instant.
     */
    synchronized void cleanupExpiredCertificates(Instant expiryThreshold) {
        // A root cached earlier may now expire inside the threshold; dropping it makes the next
        // findCert query the database again.
        if (cachedRoot != null && cachedRoot.chain != null
                && cachedRoot.chain.getLeafCert().getExpiryDate().isBefore(expiryThreshold)) {
            cachedRoot = null;
        }
    }

    /**
     * Attempts to sign a CSR request. If the CSR request is not valid an {@link CertificateLogic.CertificateSigningException} will be thrown.
     *
     * @param csrPem              The request converted to a PEM file.
     * @param originalKeySpec     The original spec used to generate the CSR.
     * @param validityDays        How long the certificate should be valid for after the current time.
     * @param certType            The {@link StoredCertificateType} to store the signed certificate as.
     * @param auditEntryBuilder   A builder that is used to create the appropriate audit log for this event.
     * @param auditTemplateType   An enum value that will be used to create the appropriate audit event.
     * @param siteName            The name of the site to put in the audit entry.
     * @return The signed certificate chain.
     */
    protected StoredCertificateChain signCertRequest(String csrPem, GenerateKeySpecAdto originalKeySpec,
                                           int validityDays, StoredCertificateType certType,
                                           AuditEntryBuilder auditEntryBuilder, AuditTemplateType auditTemplateType, String siteName,
                                           boolean bypassFeatureFlag)
            throws GeneralSecurityException, KeyInvalidException, CertificateSigningException, DecryptionFailureException,
            EncryptionKeyException {
        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateSigningException("CSR payload is empty");
        }

        // Checked before decoding so a CA without a live root or key fails fast with a security
        // error rather than a signing error.
        if (!canSignCertificatesRightNow(bypassFeatureFlag)) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        PKCS10CertificationRequest csr;
        try {
            csr = CertificateUtil.decodeCsr(csrPem);
        } catch (IOException e) {
            LOG.error(e, "Failed to decode CSR file");
            throw new CertificateSigningException("Failed to decode CSR file", e);
        }

        // The CSR must match the spec handed out earlier exactly, in both subject fields and
        // extensions, before anything is signed.
        verifyX500Name(csr.getSubject(), originalKeySpec);
        verifyExtensions(csr, originalKeySpec);

        // Not null here because canSignCertificatesRightNow just found a live root, although the
        // cache may have changed between the two calls.
        StoredCertificateChain cached = findLiveRootCert();
        StoredCertificate issuingCert = cached.getLeafCert();
        X509Certificate cax509 = CertificateUtil.decodeCert(issuingCert.getCertificate());

        StoredPrivateKey spk = issuingCert.getPrivateKey();
        PrivateKey privateKey = CertificateUtil.decodePrivateKey(
                keyEncryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey()), spk.getPrivateKeyAlgorithm());

        X509Certificate x509;
        try {
            // The current time is read twice, so the validity span can differ from validityDays by
            // the few milliseconds between the calls.
            x509 = CertificateUtil.signCsr(csr, cax509, privateKey, DateUtil.getInstant(),
                    DateUtil.getInstant().plus(validityDays, ChronoUnit.DAYS));
        } catch (IOException | OperatorCreationException e) {
            LOG.error(e, "Failed to sign CSR file");
            throw new CertificateSigningException("Failed to sign CSR file", e);
        }

        StoredCertificateChain chain;
        try (PssHibernateThreadContext ctxt = getContext()) {
            StoredCertificate sc = new StoredCertificate(certType, null, x509, null, issuingCert, true);
            chain = StoredCertificateChain.from(sc);
            ctxt.db.certificates.save(chain.getLeafCert());

            // Null and empty site names both use the audit form without a site.
            if ((siteName == null) || (siteName.isEmpty())) {
                logic.auditLogic().logAudit(auditEntryBuilder, auditTemplateType, x509.getSerialNumber(),
                        x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
            } else {
                logic.auditLogic().logAudit(auditEntryBuilder, auditTemplateType, x509.getSerialNumber(), siteName,
                        x509.getSubjectX500Principal(), x509.getIssuerX500Principal());
            }
            ctxt.commit();
        }

        return chain;
    }

    private void verifyX500Name(X500Name x500Name, GenerateKeySpecAdto keySpec)
            throws CertificateSigningException {
        HashSet<ASN1ObjectIdentifier> expectedIds = new HashSet<>();
        // Each attribute in the spec must be present with exactly the expected value; a name
        // BCStyle does not know is reported as an unexpected identifier.
        for (Map.Entry<String, String> entry : keySpec.x500NameMap.entrySet()) {
            try {
                ASN1ObjectIdentifier identifier = BCStyle.INSTANCE.attrNameToOID(entry.getKey());

                String value = CertificateUtil.getX500NameString(x500Name, identifier);
                if (!StringUtil.areEqual(entry.getValue(), value)) {
                    throw new CertificateSigningException("Value for " + entry.getKey()
                            + " in certificate request subject name is invalid. Expected " + entry.getValue()
                            + " but got " + value);
                }
                expectedIds.add(identifier);
            } catch (IllegalArgumentException e) {
                throw new CertificateSigningException("Unexpected identifier in subject name: " + entry.getKey(), e);
            }
        }

        // check no extra RDN were included
        for (RDN rdn : x500Name.getRDNs()) {
            ASN1ObjectIdentifier type = rdn.getFirst().getType();
            if (!expectedIds.contains(type)) {
                throw new CertificateSigningException(
                        "Certificate signing request contains unexpected RDN of type " + type.getId()
                                + " [ " + x500Name + " ]"
                );
            }
        }
    }

    private void verifyExtensions(PKCS10CertificationRequest csr, GenerateKeySpecAdto keySpec)
            throws CertificateSigningException {
        // A null extension map skips all extension checks; a non-null map needs every listed
        // extension to be present in the CSR.
        if (keySpec.extensionsMap != null) {
            try {
                Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);
                if (extensions == null) {
                    throw new CertificateSigningException("No extensions found in CSR");
                }

                for (Map.Entry<String, String> entry : keySpec.extensionsMap.entrySet()) {
                    ASN1ObjectIdentifier keyIdentifier = new ASN1ObjectIdentifier(entry.getKey());
                    Extension extension = extensions.getExtension(keyIdentifier);
                    if (extension == null) {
                        throw new CertificateSigningException("Extension missing from certificate: " + entry.getKey());
                    }

                    // Values are compared as lowercase hex of the DER encoding, the same form
                    // getDeviceKeySpecExtensionMap produces.
                    String actualValue = Hex.toHexString(
                            extension.getParsedValue().toASN1Primitive().getEncoded("DER"));
                    String expectedValue = entry.getValue();

                    if (!ObjectUtil.areEqual(actualValue, expectedValue)) {
                        throw new CertificateSigningException("Invalid extension " + keyIdentifier.getId()
                                + ": expected " + expectedValue + " and got " + actualValue);
                    }
                }
            } catch (GeneralSecurityException | IOException e) {
                LOG.error(e, "Failed to extract extensions from CSR");
                // The underlying cause is logged but not attached to the thrown exception.
                throw new CertificateSigningException("Failed to read extensions from CSR");
            }
        }
    }

    public CertActiveState getActiveState(StoredCertificate sc) {
        StoredCertificateChain active = findLiveRootCert();
        if (active == null) {
            return CertActiveState.INACTIVE;
        }
        if (ObjectUtil.areEqual(sc, active.getLeafCert())) {
            return CertActiveState.ACTIVE;
        }
        // The leaf is the root itself, so ACTIVE_PARENT applies only to other certificates held in
        // the active chain.
        if (active.certs.stream().anyMatch(c -> ObjectUtil.areEqual(c, sc))) {
            return CertActiveState.ACTIVE_PARENT;
        }
        return CertActiveState.INACTIVE;
    }

    public enum CertActiveState {
        ACTIVE,
        ACTIVE_PARENT,
        INACTIVE
    }

    public interface SendCsrFunc {
        VdsResponse sendCsr(VdsSiteCsrAdto csr) throws InterruptedException;
    }

    /**
     * Find a live root certificate valid for at least the minimum duration of this CA. Returns null if none can be
     * found.
     *
     * @return The cert, or null.
     */
    public synchronized StoredCertificateChain findLiveRootCert() {
        return findCert(DateUtil.getInstantMs(), context.type(), context.minimumDuration(),
                this.cachedRoot, (c)->this.cachedRoot = c);
    }

    // returns without caching if storeCachedCert is null
    protected StoredCertificateChain findCert(Instant now, StoredCertificateType type, Duration duration,
            CachedCert cachedCert, StoreCachedCertFun storeCachedCert) {
        // A root counts as live only if it stays valid until now plus the minimum duration; with
        // 30 days, a root expiring in 20 days is skipped.
        Instant expiryThreshold = now.plus(duration);

        if (isCertValid(cachedCert, type, null, expiryThreshold, true)) {
            return cachedCert.chain;
        }

        try (PssHibernateThreadContext ctxt = this.getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.findLive(type, null, expiryThreshold, null, true, false);
            StoredCertificateChain chain;
            if (sc == null) {
                chain = null;
            } else {
                chain = StoredCertificateChain.from(sc);
            }

            // A missing root is cached too, as a CachedCert with a null chain, so a failed lookup
            // is also remembered.
            if (storeCachedCert != null) {
                storeCachedCert.storeCert(new CachedCert(chain));
            }
            return chain;
        }
    }

    public synchronized StoredCertificate createReplacementTrustAnchor(VmCertificateDistinguishedNameAdto subject,
            Instant expiryDate, AuditSession auditSession) throws GeneralSecurityException {

        StoredCertificate certificateToStoreInDb = createCertificateAnchorAndKeyPair(subject, expiryDate, auditSession);
        // Saved before the anchor cache is cleared so that the rebuilt set includes the new root.
        saveCertificateAndKeyPairInDb(certificateToStoreInDb);

        clearCachedTrustAnchors();

        return certificateToStoreInDb;
    }

    synchronized StoredCertificate createCertificateAnchorAndKeyPair(VmCertificateDistinguishedNameAdto subject,
                                                                     Instant expiryDate, AuditSession auditSession)
            throws GeneralSecurityException {
        X500Name x500Name = CertificateUtil.convertSubjectAdtoToX500Name(subject);

        Instant start = DateUtil.getInstantMs();
        KeyPairWithCertificate keyPairWithCerts = generateKeyPairAndSelfSingedCertificate(x500Name,
                KeyPurposeId.anyExtendedKeyUsage,
                start,
                expiryDate);

        logic.log(AuditLog.event(auditSession,
                context.manualCreateEvent(), "Created " + context.description() + " certificate " + x500Name));


        StoredCertificate certificateToStoreInDb = getCertificateToStoreInDb(keyPairWithCerts, context.type(),
                null, null);

        LOG.info("Created %s certificate for %s; id %s; expires %s (%s)",
                context.type(),
                keyPairWithCerts.certificate().getSubjectX500Principal().getName(),
                certificateToStoreInDb.getId(),
                keyPairWithCerts.certificate().getNotAfter(),
                certificateToStoreInDb.getThumbprint());

        return certificateToStoreInDb;
    }

    public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
        if (!certificate.isType(context.type())) {
            throw new Error("Invalid type of certificate for deletion");
        }
        // The whole subtree issued by this certificate is withdrawn along with it, so no child
        // remains trusted through a removed parent.
        Set<StoredCertificate> tree = getDescendants(certificate);
        try (PssHibernateThreadContext ctxt = getContext()) {
            for (StoredCertificate sc : tree) {
                String identifier;
                try {
                    X509Certificate x509 = CertificateUtil.decodeCert(sc.getCertificate());
                    identifier = x509.getSubjectX500Principal().toString();
                } catch (GeneralSecurityException e) {
                    // Fall back to the thumbprint if the stored bytes do not decode, so the audit
                    // entry still names the certificate.
                    identifier = sc.getThumbprint();
                }
                logic.log(AuditLog.event(auditSession, AuditEntry.EventType.VM_CERT_DELETED,
                        "Deleted " + context.description() + " certificate " + identifier));
                // Certificates are withdrawn by date, not removed, which lets importChain
                // reinstate them later.
                sc.setWithdrawnDate(DateUtil.getInstantMs());
                ctxt.db.certificates.update(sc);
            }
            ctxt.onCommit(() -> {
                // The commit callback runs outside the synchronized caller, so it takes the lock
                // itself before resetting both caches.
                synchronized (this) {
                    cachedRoot = null;
                    clearCachedTrustAnchors();
                }
            });

            if (certificate.getIssuer() == null) {
                // a root certificate was deleted, so clear out the replicated certificate metadata
                logic.certificateLogic().clearReplicatedCertificateMetadata();
            }

            ctxt.commit();
        }
    }

    public Set<StoredCertificate> getDescendants(StoredCertificate parent) {
        LinkedList<StoredCertificate> queue = new LinkedList<>();
        HashSet<StoredCertificate> certificates = new HashSet<>();
        certificates.add(parent);
        queue.add(parent);
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            StoredCertificate next;
            // A breadth-first walk; the visited set stops cycles and duplicates, and the parent is
            // always included in the result.
            while ((next = queue.poll()) != null) {
                for (StoredCertificate sc : ctxt.db.certificates.getIssuedBy(next)) {
                    if (certificates.add(sc)) {
                        queue.add(sc);
                    }
                }
            }
        }
        return certificates;
    }

    /**
     * Deletes all private keys that can be used to operate this CA type.
     *
     * @param deleteCertificate Whether the certificates of these types are deleted as well.
     */
    synchronized void deleteAllPrivateKeys(boolean deleteCertificate) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (deleteCertificate) {
                ctxt.db.certificates.deleteAllOfType(context.typesInTree());
            } else {
                ctxt.db.certificates.deletePrivateKeysForTypes(context.typesInTree(), Set.of());
            }

            ctxt.onCommit(() -> {
                cachedRoot = null;
                clearCachedTrustAnchors();
            });

            ctxt.commit();
        }
    }

    protected abstract void fireTrustAnchorsChanged();
    protected abstract void fireActiveTrustRootChanged();

    /**
     * Create the spec for creating CSRs for device certificates.
     *
     * @param did        The device id (DID)
     * @param serial     The serial inserted as UID on the subject
     */
    public GenerateKeySpecAdto createDeviceCertCreationSpec(String did, String serial, KeyUsage keyUsage) {
        // The organisation fields below come from the cached root, so the cache must be filled
        // before the map is built.
        findLiveRootCert(); // populates the cached root used for the organisation fields
        GenerateKeySpecAdto keySpec = new GenerateKeySpecAdto();
        keySpec.algorithm = GenerateKeySpecAdto.KeyAlgorithm.EC_prime256v1;
        keySpec.x500NameMap = this.getDeviceKeySpecX500NameMap(did, serial);
        keySpec.extensionsMap = this.getDeviceKeySpecExtensionMap(keyUsage);
        return keySpec;
    }

    private Map<String,String> getDeviceKeySpecX500NameMap(String did, String serial) {
        HashMap<String,String> x500Name = new HashMap<>(); // order here is not significant

        x500Name.put("CN", did);
        this.addCommonX500NameFields(x500Name);
        x500Name.put("UID", serial);
        return x500Name;
    }

    private Map<String,String> getDeviceKeySpecExtensionMap(KeyUsage keyUsage) {
        try {
            return Map.of(
                    Extension.basicConstraints.getId(), Hex.toHexString(new BasicConstraints(false).getEncoded("DER")),
                    Extension.keyUsage.getId(), Hex.toHexString(keyUsage.getEncoded("DER")));
        } catch(IOException e) {
            // Encoding these fixed structures is not expected to fail, so any failure is treated
            // as fatal.
            throw new Error(e);
        }
    }

    /**
     * Adds any default fields in x500Name that are shared by certificates created by this certificate authority.
     *
     * Subclasses should call super.addCommonX500NameFields before adding their own.
     * @see #createDeviceCertCreationSpec.
     *
     * @param x500Name Subject name map keyed by attribute names such as "O" and "OU".
     */
    protected void addCommonX500NameFields(Map<String,String> x500Name) {
        String  organisation = this.getX500Organisation();
        // Empty values are left out entirely, because verifyX500Name rejects any RDN that is not
        // in this map.
        if (!StringUtil.isEmpty(organisation)) {
            x500Name.put("O", organisation);
        }
        String orgUnit = this.getX500OrganisationalUnit();
        if (!StringUtil.isEmpty(orgUnit)) {
            x500Name.put("OU", orgUnit);
        }
    }

    public VmCertificateDistinguishedNameAdto getSubjectTemplate() {
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        String organisation = getX500Organisation();
        // Example: organisation "Example Org" gives the common name "Example Org root CA".
        subject.commonName = String.format("%s root CA", organisation);
        subject.org = organisation;
        subject.orgUnit = StringUtil.trimToNull(getX500OrganisationalUnit());
        return subject;
    }
}
