/*
 * Verifies RFC 3161 timestamp responses against a file digest and manages the stored timestamp CA
 * certificates used for that check. Verification parses the response, checks its structure and
 * generation time, and compares its message imprint with the digest. It then looks up the token's
 * embedded signer in the store, rebuilds its chain, validates the chain at the generation time and
 * finally validates the token signature. Import decodes one or more certificates, links them to
 * issuers and issued certificates by name plus signature checks, and saves and audits them unless
 * the run is a dry run.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.StoredCertificateUtil;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.jose.JwsUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;

public class TrustedTimestampCertLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public TrustedTimestampCertLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Checks run in a fixed order and the first failure returns a failed state with its own reason
     * code. For example, a response that parses but whose imprint differs from digest returns
     * NO_DIGEST_MATCH before any certificate lookup. Success carries the generation time as
     * Date.toString() text.
     */
    public TimestampVerificationState verifyTimestamp(LockedFileStoreFile f, VideoFileTrustedTimestamp trustedTimestamp, Digest digest) {
        if(trustedTimestamp == null || trustedTimestamp.getTrustedTimestampResponse() == null){
            LOG.error("No trusted timestamp found for file: %s", f);
            return TimestampVerificationState.failed("NO_PROVIDED_FILE_MATCH");
        }
        TimeStampResponse timestamp;
        try{
            timestamp = new TimeStampResponse(trustedTimestamp.getTrustedTimestampResponse());
        } catch (TSPException e){
            LOG.error("Timestamp is malformed for file %s", f.getFileName());
            return TimestampVerificationState.failed("FILE_MALFORMED");
        } catch (IOException e) {
            LOG.error("Timestamp could not be read for file %s", f.getFileName());
            return TimestampVerificationState.failed("UNABLE_TO_READ_FILE");
        }

        // A response with a non-granted status can parse yet carry no token, so this guards every
        // later getTimeStampToken() call in the digest and certificate checks.
        if (timestamp.getTimeStampToken() == null
                || timestamp.getTimeStampToken().getTimeStampInfo() == null) {
            LOG.error("Incompatible structure of the timestamp response");
            return TimestampVerificationState.failed("STRUCTURE_INCOMPATIBLE");
        }
        final Date genTime = timestamp.getTimeStampToken().getTimeStampInfo().getGenTime();
        if (genTime == null) {
            LOG.error("Failed to read timestamp generation time for file %s", f.getFileName());
            return TimestampVerificationState.failed("NO_GENERATION_DATE");
        }
        if (!isTimestampDigestValid(timestamp, digest)) {
            return TimestampVerificationState.failed("NO_DIGEST_MATCH");
        }
        if (!isTimestampCertificateValid(timestamp)) {
            return TimestampVerificationState.failed("NO_CERTIFICATE_MATCH");
        }
        return TimestampVerificationState.success(genTime.toString());
    }

    /**
     * One decoded certificate takes the single-certificate path and any other count takes the
     * chain path, so an empty decode reaches sortCertificates and fails with NO_ROOT. The result
     * is the imported certificate, or for a chain the first sorted entry, the self-signed root.
     * Import failures keep their reason; other security errors are wrapped with a null reason.
     */
    public StoredCertificate importCertificate(boolean dryRun, byte[] certificateBytes, AuditSession auditSession) throws TrustedTimestampCertLogicException {
        try {
            List<StoredCertificate> storedCertificates = new ArrayList<>();
            List<X509Certificate> certificates = CertificateUtil.decodeCerts(certificateBytes);
            if (certificates.size() == 1) {
                //importing only one certificate
                storedCertificates.add(
                        handleSingleCertificate(
                                dryRun,
                                certificates.get(0),
                                auditSession
                        )
                );
            } else {
                //importing chain of certificates
                storedCertificates = handleCertificateChain(
                        dryRun,
                        certificates,
                        auditSession
                );
            }

            return storedCertificates.get(0);

        } catch (CertificateImportException e) {
            throw new TrustedTimestampCertLogicException("Failed to import certificate", e, e.getReason());
        } catch (GeneralSecurityException e) {
            throw new TrustedTimestampCertLogicException("Failed to import certificate", e, null);
        }
    }

    /**
     * Reuses an existing record with the same thumbprint where allowed, then scans all valid
     * timestamp CA records once to find this certificate's issuer and the certificates it issued.
     * A name match is not enough: the signature must verify with the candidate's key, so a
     * same-named but different CA is only logged. This record is saved before its children so they
     * can point at it.
     */
    private StoredCertificate handleSingleCertificate(boolean dryRun,
                                                      X509Certificate certificate,
                                                      AuditSession auditSession) throws CertificateImportException, GeneralSecurityException {
        StoredCertificate sc = verifyAndHandleImportDuplicate(
                new StoredCertificate(
                        StoredCertificateType.TRUSTED_TIMESTAMP_CA,
                        null,
                        certificate,
                        null,
                        null,
                        false
                )
        );
        StoredCertificate parentCertificate = null;
        List<StoredCertificate> childCertificates = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<StoredCertificate> allValid = ctxt.db.certificates.findAllValid(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
            for (StoredCertificate storedCertificate : allValid) {
                X509Certificate cert = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                // If several stored certificates pass this check, the last one in the list becomes
                // the parent.
                if (certificate.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                    //parent certificate is found - check if it is correct
                    X509Certificate c = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                    boolean isSigned = isCertificateSignedByParent(c, certificate);
                    if (isSigned) {
                        parentCertificate = storedCertificate;
                    } else {
                        LOG.warn("Found parent certificate that was not used to sign the imported certificate: certificate Id %s", storedCertificate.getId());
                    }
                }
                if (certificate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    //found child - check if it is signed correctly
                    X509Certificate c = CertificateUtil.decodeCert(storedCertificate.getCertificate());
                    boolean isSigned = isCertificateSignedByParent(certificate, c);
                    if (isSigned) {
                        childCertificates.add(storedCertificate);
                    } else {
                        LOG.warn("Found child certificate that was not signed by imported certificate: %s", storedCertificate.getId());
                    }
                }
            }
        }
        if (parentCertificate != null) {
            sc.setIssuer(parentCertificate);
        }
        saveCertificate(dryRun, auditSession, sc, certificate);
        // Each child found above has its issuer replaced with this record and is saved and audited
        // separately.
        if (!childCertificates.isEmpty()) {
            for (StoredCertificate childCertificate : childCertificates) {
                childCertificate.setIssuer(sc);
                X509Certificate childCert = CertificateUtil.decodeCert(childCertificate.getCertificate());
                saveCertificate(dryRun, auditSession, childCertificate, childCert);
            }
        }
        return sc;
    }

    /**
     * Certificates are processed root first, so each one can be linked to the record of the one
     * before it. A certificate already stored under the same thumbprint is reused. It is
     * reactivated if withdrawn, given an issuer if it had none, and given the timestamp CA type if
     * missing, and it is saved only when one of these changed. The returned list follows the
     * sorted order.
     */
    private List<StoredCertificate> handleCertificateChain(boolean dryRun,
                                                           List<X509Certificate> certificates,
                                                           AuditSession auditSession) throws CertificateImportException, GeneralSecurityException {
        List<StoredCertificate> storedCertificates = new ArrayList<>();

        certificates = sortCertificates(certificates);
        if (certificates.isEmpty()) {
            throw new CertificateImportException(
                    CertificateImportException.CertificateImportExceptionReason.NO_ROOT,
                    "No root certificate found in chain"
            );
        }
        StoredCertificate previousSc = null;
        // Seeded with the root, so on the first pass the subjects are equal and no issuer is set.
        X509Certificate previousCert = certificates.get(0);
        for (X509Certificate certificate : certificates) {
            StoredCertificate sc = new StoredCertificate(
                    StoredCertificateType.TRUSTED_TIMESTAMP_CA,
                    null,
                    certificate,
                    null,
                    null,
                    false
            );
            StoredCertificate duplicate = findDuplicate(sc);
            if (duplicate != null) {
                boolean updated = false;
                if (duplicate.getWithdrawnDate() != null) {
                    //if certificate is withdrawn - reactivate it
                    duplicate.setWithdrawnDate(null);
                    updated = true;
                }
                if (duplicate.getIssuer() == null
                        && previousSc != null
                        && !certificate.getSubjectX500Principal().equals(previousCert.getSubjectX500Principal())
                        && certificate.getIssuerX500Principal().equals(previousCert.getSubjectX500Principal())) {
                    //if the stored certificate has no issuer and the previous certificate issued it - set it as the issuer
                    duplicate.setIssuer(previousSc);
                    updated = true;
                }
                if (!duplicate.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                    //if certificate is not a certificate of this type - add it
                    duplicate.addType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
                    updated = true;
                }
                if (updated) {
                    //save duplicate
                    X509Certificate cert = CertificateUtil.decodeCert(duplicate.getCertificate());
                    saveCertificate(
                            dryRun,
                            auditSession,
                            duplicate,
                            cert
                    );
                }
                previousSc = duplicate;
                storedCertificates.add(duplicate);
            } else {
                // Same linking rule as for an existing record. On the first pass previousSc is
                // still null, but the subject check fails, so setIssuer is not reached with null.
                if (!certificate.getSubjectX500Principal().equals(previousCert.getSubjectX500Principal())
                        && certificate.getIssuerX500Principal().equals(previousCert.getSubjectX500Principal())
                ) {
                    //this certificate is not the first one and the issuer is the previous certificate - add it as the issuer
                    sc.setIssuer(previousSc);
                }
                saveCertificate(
                        dryRun,
                        auditSession,
                        sc,
                        certificate
                );
                previousSc = sc;
                storedCertificates.add(sc);
            }
            previousCert = certificate;
        }
        return storedCertificates;
    }

    private List<X509Certificate> sortCertificates(List<X509Certificate> certificates) {
        List<X509Certificate> sortedCertificates = new ArrayList<>();
        Map<X500Principal, X509Certificate> certIssuerMap = new HashMap<>();
        for (X509Certificate certificate : certificates) {
            if (certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                // Every self-signed certificate is collected here, and the walk below continues
                // from the last one added.
                sortedCertificates.add(certificate);
            } else {
                certIssuerMap.put(certificate.getIssuerX500Principal(), certificate);
            }
        }
        if (sortedCertificates.isEmpty()) {
            LOG.error("No root certificate found in chain");
            return List.of();
        }

        while (sortedCertificates.size() < certificates.size()) {
            X509Certificate prevCert = sortedCertificates.get(sortedCertificates.size() - 1);
            if (!certIssuerMap.containsKey(prevCert.getSubjectX500Principal())) {
                //there's no certificate that is signed by the previous one left
                break;
            }
            X509Certificate certificate = certIssuerMap.get(prevCert.getSubjectX500Principal());
            sortedCertificates.add(certificate);
            certIssuerMap.remove(prevCert.getSubjectX500Principal());
        }
        if (sortedCertificates.size() < certificates.size()) {
            LOG.error("Not every certificate is a part of the chain. Chain size: %s, certificates provided size: %s",
                    sortedCertificates.size(),
                    certificates.size()
            );
        }
        return sortedCertificates;
    }

    /**
     * In a dry run nothing is written or audited, although callers may already have changed the
     * objects in memory, for example by setting an issuer. A record not yet persisted is inserted,
     * otherwise it is updated, and the audit entry is written only after the commit.
     */
    private void saveCertificate(boolean dryRun, AuditSession auditSession, StoredCertificate sc, X509Certificate certificate) {
        if (!dryRun) {
            try (PssHibernateThreadContext ctxt = getContext()) {
                if (sc.isTransient()) {
                    ctxt.db.certificates.save(sc);
                } else {
                    ctxt.db.certificates.update(sc);
                }
                ctxt.commit();
            }
            getLogic().auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession),
                    AuditTemplateType.TRUSTED_TIMESTAMP_CERT_IMPORTED,
                    sc.getThumbprint(),
                    certificate.getSubjectX500Principal()
            );
        }
    }

    public List<StoredCertificate> getAllCertificates() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.certificates.findAll(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
        }
    }

    /**
     * Only removes the timestamp CA type and updates the record, so the row and any other types it
     * has remain. getCertificate then returns null for it.
     */
    public void deleteCertificate(StoredCertificate certificate, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            certificate.removeType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
            ctxt.db.certificates.update(certificate);
            ctxt.commit();
        }
        getLogic().auditLogic().logAudit(
                AuditEntryBuilder.create(auditSession),
                AuditTemplateType.TRUSTED_TIMESTAMP_CERT_DELETED,
                certificate.getThumbprint()
        );
    }

    /**
     * Returns null for an unknown id, a withdrawn record, or a record lacking the timestamp CA
     * type.
     */
    public StoredCertificate getCertificate(long certificateId) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            StoredCertificate sc = ctxt.db.certificates.getById(certificateId);
            if (sc == null) {
                return null;
            }
            if (sc.getWithdrawnDate() == null && sc.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                return sc;
            }
            return null;
        }
    }

    /**
     * The lookup is by thumbprint across all types. An existing record of another type gains this
     * type and is reused. One already of this type is reused only if withdrawn, and rejected with
     * DUPLICATE if still active. Without a match, the new unsaved object is returned.
     */
    private StoredCertificate verifyAndHandleImportDuplicate(StoredCertificate sc) throws CertificateImportException {
        StoredCertificate duplicate = findDuplicate(sc);
        if (duplicate != null) {
            if (!duplicate.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                duplicate.addType(StoredCertificateType.TRUSTED_TIMESTAMP_CA);
            } else if (duplicate.getWithdrawnDate() == null) {
                //if certificate from the same thumbprint already exists and is not withdrawn - cancel the import action
                throw new CertificateImportException(
                        CertificateImportException.CertificateImportExceptionReason.DUPLICATE,
                        "This certificate has already been imported"
                );
            }
            duplicate.setWithdrawnDate(null);
            return duplicate;
        }
        return sc;
    }

    private StoredCertificate findDuplicate(StoredCertificate sc) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.db.certificates.findByThumbprint(sc.getThumbprint());
        }
    }

    /**
     * Compares the token's message imprint bytes with the supplied digest bytes using
     * MessageDigest.isEqual. A missing digest counts as a mismatch.
     */
    private boolean isTimestampDigestValid(TimeStampResponse timeStampResponse, Digest fileDigest) {
        if (fileDigest == null || fileDigest.digest == null) {
            LOG.error("File digest is null");
            return false;
        }
        byte[] messageImprintDigest = timeStampResponse.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest();
        if (MessageDigest.isEqual(messageImprintDigest, fileDigest.digest)) {
            return true;
        } else {
            LOG.error("File digest does not match the timestamp digest");
            return false;
        }
    }

    /**
     * The signing certificate must itself be stored, so a response signed by an unknown authority
     * fails at the chain lookup. The chain is validated before the token signature, and any
     * exception from either step is logged and reported as false.
     */
    private boolean isTimestampCertificateValid(TimeStampResponse response) {
        X509Certificate signingCertificate = findSigningCertificate(response);
        if (signingCertificate == null) {
            LOG.error("No signing certificate found - cannot continue verification");
            return false;
        }

        List<X509Certificate> certificateChain = findCertificateChain(signingCertificate);
        if (certificateChain.isEmpty()) {
            LOG.error("No certificate chain found - cannot continue verification.");
            return false;
        }

        if (!isCertificateChainValid(certificateChain, response)) return false;

        try {
            SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
                    .build(signingCertificate);
            response.getTimeStampToken().validate(verifier);
            LOG.info("Timestamp response certificate is valid");
            return true;
        } catch (Exception e) {
            LOG.error("Timestamp verification failed - reason %s", e.getMessage());
            return false;
        }
    }

    /**
     * The thumbprint is computed from the encoded signer certificate and matched against the
     * stored records; only an active record of this type is accepted. Any failure, including
     * decoding or conversion, yields an empty list, which the caller treats as invalid.
     */
    private List<X509Certificate> findCertificateChain(X509Certificate signingCertificate) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            String thumbprint = CertificateUtil.createThumbprint(signingCertificate.getEncoded());
            StoredCertificate firstLeafCert = ctxt.db.certificates.findByThumbprint(thumbprint);
            if(firstLeafCert == null || firstLeafCert.getWithdrawnDate() != null
                    || !firstLeafCert.isType(StoredCertificateType.TRUSTED_TIMESTAMP_CA)) {
                LOG.error("No certificate found for thumbprint %s", thumbprint);
                return List.of();
            }
            StoredCertificateChain from = StoredCertificateChain.from(firstLeafCert);
            List<X509Certificate> certificateChain = StoredCertificateUtil.convertStoredCertificateChainToX509(from);
            LOG.trace("Certificate chain found, length: %d", certificateChain.size());
            return certificateChain;
        } catch (Exception e) {
            LOG.error("Certificate chain not found - reason %s", e.getMessage());
            return List.of();
        }
    }

    private X509Certificate findSigningCertificate(TimeStampResponse response) {
        // getMatches with the token's signer id returns the embedded certificates matching the
        // signer, and the first one the iterator yields is taken. A token without one gives null.
        Collection<X509CertificateHolder> certificates = response.getTimeStampToken().getCertificates().getMatches(response.getTimeStampToken().getSID());
        if (!certificates.isEmpty()) {
            try {
                X509CertificateHolder certificateHolder = certificates.iterator().next();
                return new JcaX509CertificateConverter().getCertificate(certificateHolder);
            } catch (Exception e) {
                LOG.error("error while obtaining signing certificate from timestamp response: %s", e.getMessage());
                return null;
            }
        }
        return null;
    }

    /**
     * Treats the last chain entry as the root and the only trust anchor, so the chain must end at
     * its root. The timestamp's generation time is passed as the validation date instead of the
     * current time.
     */
    private boolean isCertificateChainValid(List<X509Certificate> certificateChain, TimeStampResponse response) {
        X509Certificate root = certificateChain.get(certificateChain.size() - 1);
        Set<TrustAnchor> trustAnchors = new HashSet<>();
        trustAnchors.add(new TrustAnchor(root, null));
        try {
            Date genDate = response.getTimeStampToken().getTimeStampInfo().getGenTime();
            JwsUtil.verifyX509CertificateChain(certificateChain, trustAnchors, genDate);
            LOG.trace("Certificate chain is valid");
            return true;
        } catch (Exception e) {
            LOG.error("Certificate chain is not valid - reason: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Any verification exception, whether from a wrong key or from an unsupported algorithm, is
     * reported as false.
     */
    private boolean isCertificateSignedByParent(X509Certificate parent, X509Certificate child) {
        try {
            child.verify(parent.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
