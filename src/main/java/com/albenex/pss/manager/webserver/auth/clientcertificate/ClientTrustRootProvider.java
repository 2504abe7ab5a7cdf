/*
 * Supplies the trust anchors used to validate client certificate chains, combining certificates
 * taken from the signers reported by the status checker with the client trust roots held by the
 * certificate logic.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class ClientTrustRootProvider {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final VmcaStatusChecker vmcaStatusChecker;

    public ClientTrustRootProvider(Logic logic, VmcaStatusChecker vmcaStatusChecker) {
        this.logic = logic;
        this.vmcaStatusChecker = vmcaStatusChecker;
    }

    /**
     * Recomputed on every call, so changes to signers or trust roots apply to the next validation;
     * each signer contributes an anchor with no name constraints.
     */
    public Set<TrustAnchor> getTrustRootsForChain() throws GeneralSecurityException {
        Set<StoredCertificateChain> vmCAs = Set.copyOf(vmcaStatusChecker.getVmca().getSigners());
        Set<TrustAnchor> trustRootsForChain = vmCAs.stream()
            .map(this::getVmaRoot)
            .filter(Objects::nonNull)
            .map(x509 -> new TrustAnchor(x509, null))
            .collect(Collectors.toSet());

        Set<TrustAnchor> clientTrustAnchors = logic.certificateLogic().vmCertLogic().getClientTrustRoots();
        trustRootsForChain.addAll(clientTrustAnchors);
        return trustRootsForChain;
    }

    /**
     * Decodes the leaf certificate of a stored signer chain. It returns null when the chain has no
     * leaf or decoding fails; the caller filters these nulls out, so one bad signer drops only its
     * own anchor, and decode failures are logged rather than thrown.
     */
    private X509Certificate getVmaRoot(StoredCertificateChain certificateChain) {
        X509Certificate vmaRoot = null;
        try {
            StoredCertificate storedCert = certificateChain.getLeafCert();
            if (null == storedCert) {
                return null;
            }

            vmaRoot = CertificateUtil.decodeCert(storedCert.getCertificate());
        } catch (GeneralSecurityException e) {
            LOG.error("Failed to get VMA root certificate", e);
        }
        return vmaRoot;
    }
}
