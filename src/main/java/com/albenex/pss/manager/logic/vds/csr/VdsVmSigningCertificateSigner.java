/*
 * Signs a signing-certificate CSR for one site through SigningAtSiteCertificateSigner, using the
 * site name and key spec captured at construction. The factory returns this signer for
 * VMA_SIGNING.
 */
package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.signing.SigningAtSiteCertificateSigner;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

public class VdsVmSigningCertificateSigner implements VdsCsrSigner {

    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final SigningAtSiteCertificateSigner signingAtSiteCertificateSigner;
    private final GenerateKeySpecAdto keySpec;

    public VdsVmSigningCertificateSigner(
        String siteName,
        SigningAtSiteCertificateSigner signingAtSiteCertificateSigner,
        GenerateKeySpecAdto keySpec
    ) {
        this.siteName = siteName;
        this.signingAtSiteCertificateSigner = signingAtSiteCertificateSigner;
        // The keySpec is stored as given, with no null check, and is reused for every sign call on
        // this instance.
        this.keySpec = keySpec;
    }

    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException {
        try {
            // Any exception outside the caught checked types, such as a runtime exception from the
            // delegate, passes through unwrapped.
            return signingAtSiteCertificateSigner.sign(csr, keySpec, siteName);
        } catch (GeneralSecurityException | KeyInvalidException | CertificateLogic.CertificateSigningException | DecryptionFailureException | EncryptionKeyException e) {
            // Logging the exception object keeps the stack trace, which would otherwise be lost
            // because only e.getMessage() is handed to VdsCsrSignerException below.
            LOG.error(e, "Failed to sign signing cert CSR for site %s", siteName);
            throw new VdsCsrSignerException(e.getMessage());
        }
    }
}
