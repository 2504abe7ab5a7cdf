package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The root certificates of some types as trust anchors, read once from the provider and kept until
 * cleared. A stored root that does not decode is logged and left out.
 */
public class TrustAnchorCache {

    private static final Log LOG = Log.makeLog();

    private final CertificateProvider certificateProvider;

    private Set<TrustAnchor> trustAnchors;

    public TrustAnchorCache(CertificateProvider certificateProvider) {
        this.certificateProvider = certificateProvider;
    }

    public synchronized Set<TrustAnchor> get() {
        if (trustAnchors == null) {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (StoredCertificate sc : certificateProvider.getList()) {
                try {
                    anchors.add(new TrustAnchor(CertificateUtil.decodeCert(sc.getCertificate()), null));
                } catch (GeneralSecurityException e) {
                    LOG.error(e, "Failed to decode trust anchor %s", sc.getThumbprint());
                }
            }
            trustAnchors = Collections.unmodifiableSet(anchors);
        }
        return trustAnchors;
    }

    public synchronized void clear() {
        trustAnchors = null;
    }
}
