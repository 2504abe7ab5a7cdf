/*
 * Signs a footage-signing CA CSR for one site through SiteFootageSigningCaSigner. It passes the
 * CSR, the key spec supplied at construction and the site name, and wraps caught checked failures
 * in VdsCsrSignerException.
 */
package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.signing.SiteFootageSigningCaSigner;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

public class VdsFootageSigningCsrSigner implements VdsCsrSigner {

    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final SiteFootageSigningCaSigner siteFootageSigningCaSigner;
    private final GenerateKeySpecAdto keySpec;

    public VdsFootageSigningCsrSigner(
        String siteName,
        SiteFootageSigningCaSigner siteFootageSigningCaSigner,
        GenerateKeySpecAdto keySpec
    ) {
        this.siteName = siteName;
        this.siteFootageSigningCaSigner = siteFootageSigningCaSigner;
        this.keySpec = keySpec;
    }

    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException {
        // Of the three signers, only this one logs at info before signing, so each footage CA
        // request leaves a log entry even when it succeeds.
        LOG.info("Processing footage signing CA CSR for site %s", siteName);
        try {
            // The argument order is csr, keySpec, siteName, which differs from the constructor
            // order.
            return siteFootageSigningCaSigner.sign(csr, keySpec, siteName);
        } catch (GeneralSecurityException | KeyInvalidException | CertificateLogic.CertificateSigningException | DecryptionFailureException | EncryptionKeyException e) {
            LOG.error(e, "Failed to sign CA CSR for site %s", siteName);
            // Only the message survives in the thrown exception; the cause and stack trace appear
            // only in the error log above, and a null message stays null.
            throw new VdsCsrSignerException(e.getMessage());
        }
    }
}
