/*
 * Keeps the issuing certificate chain and the signing chains returned by a
 * LiveCertificateProvider. They are fetched lazily on the first read and fetched again when any
 * cached chain expires within minimumDuration of now. Every read first runs checkCacheIntegrity,
 * and every public method is synchronized, so refreshes and reads share the fields under one lock.
 * clear(), cleanup() and a change of the private-key setting drop the cache, so the next read
 * fetches again.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;

public class LiveCertificateCache {

    private static final Log LOG = Log.makeLog();
    private final LiveCertificateProvider certificateProvider;
    private final CertificateX500NameDecoder certificateNameDecoder;
    private final Duration minimumDuration;
    /**
     * Null until the first read or after clear(). After a fetch that found nothing, it holds an
     * entry whose chain, name and expiry are all null rather than null itself.
     */
    private CachedCertificateInfo issuingCertificateInfo;
    /**
     * Holds the issuer first, then the non-issuing chains in provider order. The refresh check
     * scans this list, so the issuer's own expiry counts too.
     */
    private List<CachedCertificateInfo> signingCertificateInfos = Collections.emptyList();
    private boolean localPrivateKey;

    public LiveCertificateCache(LiveCertificateProvider certificateProvider,
                                CertificateX500NameDecoder certificateNameDecoder,
                                Duration minimumDuration,
                                boolean localPrivateKey) {
        this.certificateProvider = certificateProvider;
        this.certificateNameDecoder = certificateNameDecoder;
        this.minimumDuration = minimumDuration;
        this.localPrivateKey = localPrivateKey;
    }

    /**
     * The flag is passed to the provider and changes which certificates come back, so the cache is
     * dropped. Passing the current value keeps it.
     */
    public synchronized void updateLocalPrivateKey(boolean localPrivateKey) {
        if (localPrivateKey != this.localPrivateKey) {
            this.localPrivateKey = localPrivateKey;
            clear();
        }
    }

    public synchronized StoredCertificateChain getIssuing() {
        checkCacheIntegrity();
        return issuingCertificateInfo.chain();
    }

    /** The issuing chain; the name the certificate logics and resources call it by. */
    public synchronized StoredCertificateChain get() {
        return getIssuing();
    }

    public synchronized List<StoredCertificateChain> getSigners() {
        checkCacheIntegrity();
        // map signingCertificateInfos to a list of chains
        return signingCertificateInfos.stream()
                .map(CachedCertificateInfo::chain)
                .toList();
    }

    /**
     * Drops the cache only when the issuer has a known expiry earlier than expiryThreshold. An
     * empty fetch result has a null expiry, so it survives this call and stays until clear() or a
     * key-setting change.
     */
    public synchronized void cleanup(Instant expiryThreshold) {
        if (issuingCertificateInfo != null
                && issuingCertificateInfo.expiry() != null
                && issuingCertificateInfo.expiry().isBefore(expiryThreshold)) {
            clear();
        }
    }

    public synchronized void clear() {
        issuingCertificateInfo = null;
        signingCertificateInfos = Collections.emptyList();
    }

    public synchronized X500Name getX500Name() {
        checkCacheIntegrity();
        return issuingCertificateInfo.x500Name();
    }

    public synchronized CertActiveState getActiveFor(StoredCertificate sc) {
        checkCacheIntegrity();
        StoredCertificateChain active = issuingCertificateInfo.chain();
        // Null after a fetch that found no certificates.
        if (active == null) {
            return CertActiveState.INACTIVE;
        }
        if (ObjectUtil.areEqual(sc, active.getLeafCert())) {
            return CertActiveState.ACTIVE;
        }
        // A match anywhere in the chain that was not the leaf is reported as a parent.
        if (active.certs.stream().anyMatch(c -> ObjectUtil.areEqual(c, sc))) {
            return CertActiveState.ACTIVE_PARENT;
        }
        return CertActiveState.INACTIVE;
    }

    /**
     * Refreshes when nothing is cached or any cached chain expires before now plus
     * minimumDuration. For example, with one day, a signer expiring in twelve hours triggers a
     * refetch, and that same one-day-ahead threshold is handed to the provider.
     */
    private void checkCacheIntegrity() {
        Instant expiryThreshold = DateUtil.getInstantMs().plus(minimumDuration);
        if (issuingCertificateInfo == null || isCertificateExpired(expiryThreshold)) {
            IssuerAndSigning issuerWithSigners = findCertificateInfo(expiryThreshold);
            issuingCertificateInfo = issuerWithSigners.issuer();
            signingCertificateInfos = issuerWithSigners.signing();
        }
    }

    private boolean isCertificateExpired(Instant threshold) {
        return signingCertificateInfos.stream()
                .anyMatch(scc -> scc.expiry != null && scc.expiry.isBefore(threshold));
    }

    /**
     * Drops null chains and chains without a leaf, then pairs each with its decoded name and leaf
     * expiry. Exactly one issuing leaf is required; none or several throws IllegalStateException.
     * The cached fields keep their old values in that case, because they are assigned only after
     * this returns.
     */
    private IssuerAndSigning findCertificateInfo(Instant expiryThreshold) {
        List<StoredCertificateChain> certificates = certificateProvider.findLive(expiryThreshold, localPrivateKey).stream()
                .filter(candidate -> candidate != null && candidate.getLeafCert() != null)
                .toList();

        // Handle the case where there are no certificates
        if (certificates.isEmpty()) {
            return new IssuerAndSigning(new CachedCertificateInfo(null, null, null), Collections.emptyList());
        }

        // Partition certificates into the issuer and the rest
        CachedCertificateInfo issuer = null;
        ArrayList<CachedCertificateInfo> unorderedSignersExcludingIssuer = new ArrayList<>();
        for (StoredCertificateChain chain : certificates) {
            StoredCertificate certificate = chain.getLeafCert();
            Instant expiry = certificate.getExpiryDate();
            X500Name name = getName(certificate);
            CachedCertificateInfo cacheInfo = new CachedCertificateInfo(chain, name, expiry);
            if (chain.getLeafCert().isIssuing()) {
                if (issuer == null) {
                    issuer = cacheInfo;
                } else {
                    throw new IllegalStateException("Multiple issuing certificates");
                }
            } else {
                unorderedSignersExcludingIssuer.add(cacheInfo);
            }
        }
        if (issuer == null) {
            throw new IllegalStateException("Missing issuing certificate");
        }
        // Placing the issuer first makes getSigners() list it ahead of the other chains.
        List<CachedCertificateInfo> orderedSigners = Stream.concat(Stream.of(issuer), unorderedSignersExcludingIssuer.stream())
                .toList();
        return new IssuerAndSigning(issuer, orderedSigners);
    }

    /**
     * A decode failure is logged and gives a null name instead of failing the whole refresh, so
     * getX500Name() may return null.
     */
    private X500Name getName(StoredCertificate certificate) {
        try {
            return certificateNameDecoder.decode(certificate.getCertificate());
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to decode cached certificate %s", certificate.getThumbprint());
            return null;
        }
    }

    private record IssuerAndSigning(CachedCertificateInfo issuer, List<CachedCertificateInfo> signing) {
    }

    private record CachedCertificateInfo(StoredCertificateChain chain, X500Name x500Name, Instant expiry) {
    }
}
