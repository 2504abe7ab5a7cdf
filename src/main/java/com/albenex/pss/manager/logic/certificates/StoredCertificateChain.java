package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A stored certificate with its issuers, leaf first, as found by following each certificate's
 * issuer up to the root.
 */
public class StoredCertificateChain {

    /** Leaf first, then each issuer in turn. */
    public final List<StoredCertificate> certs;

    public StoredCertificateChain(List<StoredCertificate> certs) {
        this.certs = Collections.unmodifiableList(new ArrayList<>(certs));
    }

    /**
     * The chain of the certificate; stops at a certificate without issuer, one that issued itself,
     * or one seen before.
     */
    public static StoredCertificateChain from(StoredCertificate leaf) {
        List<StoredCertificate> certs = new ArrayList<>();
        Map<StoredCertificate, Boolean> seen = new IdentityHashMap<>();
        for (StoredCertificate c = leaf; c != null && seen.put(c, Boolean.TRUE) == null; c = c.getIssuer()) {
            certs.add(c);
        }
        return new StoredCertificateChain(certs);
    }

    public StoredCertificate getLeafCert() {
        return certs.isEmpty() ? null : certs.get(0);
    }

    public StoredCertificate getRootCert() {
        return certs.isEmpty() ? null : certs.get(certs.size() - 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StoredCertificateChain other && Objects.equals(certs, other.certs);
    }

    @Override
    public int hashCode() {
        return certs.hashCode();
    }

    @Override
    public String toString() {
        return "StoredCertificateChain" + certs;
    }
}
