package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.util.Log;

import java.io.IOException;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * A cached lookup of a live certificate chain (which may have found none), with the leaf decoded.
 */
public class CachedCert {

    private static final Log LOG = Log.makeLog();

    /** Null when the lookup found no certificate. */
    public final StoredCertificateChain chain;

    /** The decoded leaf certificate; null if there is none or it did not decode. */
    public final X509CertificateHolder x509;

    public CachedCert(StoredCertificateChain chain) {
        this.chain = chain;
        X509CertificateHolder holder = null;
        if (chain != null && chain.getLeafCert() != null) {
            try {
                holder = new X509CertificateHolder(chain.getLeafCert().getCertificate());
            } catch (IOException e) {
                LOG.error(e, "Failed to decode cached certificate %s", chain.getLeafCert().getThumbprint());
            }
        }
        this.x509 = holder;
    }
}
