/*
 * Reads the stored certificates of one fixed type that the repository reports as live for a given
 * expiry threshold and private-key requirement, and wraps each one as a chain. Each call opens its
 * own read-only context, which the try-with-resources closes before returning, and no state is
 * kept between calls.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;

import java.time.Instant;
import java.util.List;

public class LiveCertificateProvider {

    private final PssDatabaseContextProvider databaseProvider;
    private final StoredCertificateType type;

    public LiveCertificateProvider(StoredCertificateType type, PssDatabaseContextProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
        this.type = type;
    }


    /**
     * Builds a new list on every call. LiveCertificateCache itself filters out null entries and
     * entries without a leaf.
     */
    public List<StoredCertificateChain> findLive(Instant expiryThreshold, boolean requirePrivateKey) {
        try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext()) {
            List<StoredCertificate> sc = ctxt.db.certificates.findMultipleLive(type, null, expiryThreshold, null, requirePrivateKey);
            return sc.stream()
                    .map(StoredCertificateChain::from)
                    .toList();
        }
    }
}
