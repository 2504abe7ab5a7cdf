/*
 * Validates a client certificate chain given leaf first and maps each kind of failure to a
 * ClientCertificateValidateError. Only the leaf's dates are checked directly; the whole chain then
 * goes to the PKIX validator with trust anchors fetched from the provider on every call. No
 * checked exception leaves validate: each becomes a failure result.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

/**
 * Checks the dates of the leaf certificate and then builds a PKIX path from the chain to the
 * trust anchors that {@link ClientTrustRootProvider} supplies. Revocation is not checked.
 */
public class ClientCertificateValidatorImpl implements ClientCertificateValidator {
    private static final Log LOG = Log.makeLog();

    private final ClientTrustRootProvider trustRootProvider;

    public ClientCertificateValidatorImpl(ClientTrustRootProvider trustRootProvider) {
        this.trustRootProvider = trustRootProvider;
    }

    @Override
    public ClientCertificateValidateResult validate(List<X509Certificate> certificates) {
        // Null or empty input gives CERTIFICATE_INVALID with no certificate in the result.
        if (certificates == null || certificates.isEmpty()) {
            return ClientCertificateValidateResult.failure(null, ClientCertificateValidateError.CERTIFICATE_INVALID);
        }
        X509Certificate leaf = certificates.get(0);
        try {
            // Checked against the current time, so an expired or not yet valid leaf is reported
            // before the chain is looked at.
            leaf.checkValidity();
        } catch (CertificateExpiredException e) {
            return ClientCertificateValidateResult.failure(leaf, ClientCertificateValidateError.CERTIFICATE_EXPIRED);
        } catch (CertificateNotYetValidException e) {
            return ClientCertificateValidateResult.failure(leaf, ClientCertificateValidateError.CERTIFICATE_NOT_YET_VALID);
        }
        try {
            Set<TrustAnchor> anchors = trustRootProvider.getTrustRootsForChain();
            // An empty anchor set would make the PKIXParameters constructor throw, which would be
            // reported as CERTIFICATE_INVALID; this check reports it as a chain failure instead.
            if (anchors.isEmpty()) {
                return ClientCertificateValidateResult.failure(leaf, ClientCertificateValidateError.CERTIFICATE_CHAIN_INVALID);
            }
            // The list order is kept as the path order, leaf first, which is the order the PKIX
            // validator expects.
            CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(certificates);
            PKIXParameters params = new PKIXParameters(anchors);
            // With revocation enabled and no revocation data supplied, PKIX validation would fail
            // every path.
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(path, params);
            return ClientCertificateValidateResult.success(leaf);
        } catch (CertPathValidatorException e) {
            LOG.info("Client certificate chain not valid: %s", e.getMessage());
            return ClientCertificateValidateResult.failure(leaf, ClientCertificateValidateError.CERTIFICATE_CHAIN_INVALID);
        } catch (GeneralSecurityException e) {
            LOG.warn("Client certificate could not be checked: %s", e.getMessage());
            return ClientCertificateValidateResult.failure(leaf, ClientCertificateValidateError.CERTIFICATE_INVALID);
        }
    }
}
