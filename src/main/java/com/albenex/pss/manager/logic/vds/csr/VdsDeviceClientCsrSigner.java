/*
 * Signs a device client CSR for one site by delegating to DeviceAtSiteCertificateSigner with the
 * site name bound at construction, and turns every caught checked signing failure into
 * VdsCsrSignerException.
 */
package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.signing.DeviceAtSiteCertificateSigner;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

public class VdsDeviceClientCsrSigner implements VdsCsrSigner {

    private static final Log LOG = Log.makeLog();

    private final String siteName;
    private final DeviceAtSiteCertificateSigner deviceAtSiteCertificateSigner;

    public VdsDeviceClientCsrSigner(
            String siteName,
            DeviceAtSiteCertificateSigner deviceAtSiteCertificateSigner
    ) {
        this.siteName = siteName;
        this.deviceAtSiteCertificateSigner = deviceAtSiteCertificateSigner;
    }

    @Override
    public StoredCertificateChain sign(String csr) throws VdsCsrSignerException {
        try {
            // Unlike the other two purposes, no key spec is passed to the delegate.
            return deviceAtSiteCertificateSigner.sign(csr, siteName);
        } catch (GeneralSecurityException | KeyInvalidException | CertificateLogic.CertificateSigningException | DecryptionFailureException | EncryptionKeyException e) {
            // The exception is logged with its stack trace here because the rethrown
            // VdsCsrSignerException carries only the message text, not the cause.
            LOG.error(e, "Failed to sign CA CSR for site %s", siteName);
            throw new VdsCsrSignerException(e.getMessage());
        }
    }
}
