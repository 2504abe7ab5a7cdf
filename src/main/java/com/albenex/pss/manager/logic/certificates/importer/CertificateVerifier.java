/*
 * Checks an imported certificate authority in separate calls: verifyCertificate tests one
 * certificate against the current time, CA status and the length limit, verifyPrivateKey demands a
 * key, and fixupAndVerifyChain sorts a chain upward from its first certificate, checking each
 * signature on the way. The label, the length limit and the trust anchors are fixed at
 * construction and read by every check. Each refusal is a CertificateImportException whose reason
 * picks the message shown.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException.CertificateImportExceptionReason;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Checks an imported certificate authority: it must be a currently valid CA certificate whose
 * validity is no longer than allowed, come with its private key when it is to be the active CA,
 * and form a chain that ends in a root in the file or in one of the trust anchors.
 */
public class CertificateVerifier {

    private static final Log LOG = Log.makeLog();

    private final String name;

    private final Duration maxValidity;

    private final Set<TrustAnchor> trustAnchors;

    /**
     * @param name what is imported, for messages (for example "VMA")
     */
    public CertificateVerifier(String name, Duration maxValidity, Set<TrustAnchor> trustAnchors) {
        this.name = name;
        this.maxValidity = maxValidity;
        // A null anchor set becomes empty, so a chain whose top is not self-signed then always
        // ends in NO_ROOT.
        this.trustAnchors = trustAnchors == null ? Set.of() : trustAnchors;
    }

    public void verifyCertificate(X509Certificate certificate, ImportType importType) throws CertificateImportException {
        try {
            // Both expiry and a start date still in the future are reported as EXPIRED.
            certificate.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            throw new CertificateImportException(CertificateImportExceptionReason.EXPIRED,
                    String.format("The %s certificate is not valid now (%s)", name, e.getMessage()));
        }
        // getBasicConstraints gives -1 when the certificate is not a CA; any path length of 0 or
        // more passes.
        if (certificate.getBasicConstraints() < 0) {
            throw new CertificateImportException(CertificateImportExceptionReason.NOT_CA,
                    String.format("The %s certificate is not a certificate authority", name));
        }
        // A null limit skips this check. Example: a 400 day certificate against a 365 day limit
        // compares greater and is refused; exactly 365 days passes.
        if (maxValidity != null) {
            Duration validity = Duration.between(certificate.getNotBefore().toInstant(), certificate.getNotAfter().toInstant());
            if (validity.compareTo(maxValidity) > 0) {
                throw new CertificateImportException(CertificateImportExceptionReason.VALIDITY_TOO_LONG,
                        String.format("The %s certificate is valid for %s days, more than the %s days allowed", name, validity.toDays(), maxValidity.toDays()));
            }
        }
        LOG.info("%s certificate %s accepted as %s", name, certificate.getSubjectX500Principal(), importType);
    }

    public void verifyPrivateKey(PrivateKey privateKey) throws CertificateImportException {
        if (privateKey == null) {
            throw new CertificateImportException(CertificateImportExceptionReason.NO_PRIVATE_KEY,
                    String.format("The %s certificate file holds no private key", name));
        }
    }

    /**
     * Puts the chain in order (leaf first, each certificate followed by its issuer) and checks each
     * signature. The last certificate must be a self-signed root, or be issued by a trust anchor.
     */
    public void fixupAndVerifyChain(List<X509Certificate> chain) throws GeneralSecurityException, CertificateImportException {
        if (chain.isEmpty()) {
            throw new CertificateImportException(CertificateImportExceptionReason.NO_CERTIFICATES, "No certificates in chain");
        }
        // The first certificate is taken as the leaf; the rest form the pool from which issuers
        // are picked.
        List<X509Certificate> remaining = new ArrayList<>(chain.subList(1, chain.size()));
        List<X509Certificate> ordered = new ArrayList<>();
        ordered.add(chain.get(0));
        X509Certificate current = chain.get(0);
        // Climbs until a self-signed certificate or until no issuer is found in the pool; in the
        // second case the top is left for the trust anchor check below.
        while (!isSelfSigned(current)) {
            X509Certificate issuer = null;
            for (X509Certificate c : remaining) {
                // Issuers are matched by name only and the first match wins, so a second
                // certificate with the same subject stays in the pool and fails the check below.
                if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    issuer = c;
                    break;
                }
            }
            if (issuer == null) {
                break;
            }
            verifySignature(current, issuer);
            remaining.remove(issuer);
            ordered.add(issuer);
            current = issuer;
        }
        // Example: leaf, intermediate, root and one unrelated certificate; the walk uses three and
        // the fourth is left over, so the file is refused.
        if (!remaining.isEmpty()) {
            throw new CertificateImportException(CertificateImportExceptionReason.INVALID_CHAIN,
                    String.format("The %s certificate file holds certificates outside the chain", name));
        }
        // A self-signed top must verify with its own key; a top that is not self-signed must be
        // signed by an anchor.
        if (isSelfSigned(current)) {
            verifySignature(current, current);
        } else if (!issuedByTrustAnchor(current)) {
            throw new CertificateImportException(CertificateImportExceptionReason.NO_ROOT,
                    String.format("No root certificate found for %s chain", name));
        }
        // The caller's list is rewritten in place, so it must be modifiable; this is reached only
        // after all checks pass, so a refused chain leaves the list as it was.
        chain.clear();
        chain.addAll(ordered);
    }

    private boolean issuedByTrustAnchor(X509Certificate certificate) {
        for (TrustAnchor anchor : trustAnchors) {
            X509Certificate root = anchor.getTrustedCert();
            // Anchors built from a name and key without a certificate give null here and are
            // skipped.
            if (root != null && root.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                try {
                    certificate.verify(root.getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                    // not this anchor
                }
            }
        }
        return false;
    }

    /**
     * Compares names only; the signature of a self-signed top is verified separately in
     * fixupAndVerifyChain.
     */
    private static boolean isSelfSigned(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
    }

    private void verifySignature(X509Certificate certificate, X509Certificate issuer) throws CertificateImportException {
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CertificateImportException(CertificateImportExceptionReason.INVALID_CHAIN,
                    String.format("The %s certificate %s is not signed by %s", name, certificate.getSubjectX500Principal(), issuer.getSubjectX500Principal()));
        }
    }
}
