/*
 * Maps a site CSR purpose to a VdsCsrSigner that wraps the matching injected certificate signer,
 * the site name and, for two of the three purposes, the key spec. Callers build the factory once
 * with all three signers, call create for each request, then call sign on the result with the CSR
 * text.
 */
package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.signing.DeviceAtSiteCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.SigningAtSiteCertificateSigner;
import com.albenex.pss.manager.logic.certificates.signing.SiteFootageSigningCaSigner;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

public class VdsCsrSignerFactory {

    private final DeviceAtSiteCertificateSigner deviceAtSiteCertificateSigner;
    private final SigningAtSiteCertificateSigner signingAtSiteCertificateSigner;
    private final SiteFootageSigningCaSigner siteFootageSigningCaSigner;

    public VdsCsrSignerFactory(
            DeviceAtSiteCertificateSigner deviceAtSiteCertificateSigner,
            SigningAtSiteCertificateSigner signingAtSiteCertificateSigner,
            SiteFootageSigningCaSigner siteFootageSigningCaSigner
    ) {
        this.deviceAtSiteCertificateSigner = deviceAtSiteCertificateSigner;
        this.signingAtSiteCertificateSigner = signingAtSiteCertificateSigner;
        this.siteFootageSigningCaSigner = siteFootageSigningCaSigner;
    }

    public VdsCsrSigner create(
            VdsSiteCsrPurpose purpose,
            String siteName,
            GenerateKeySpecAdto keySpec
    ) {
        // The switch expression has no default, so every VdsSiteCsrPurpose constant must have a
        // case here; a null purpose throws NullPointerException.
        return switch (purpose) {
            case FOOTAGE_SIGNING_CA -> new VdsFootageSigningCsrSigner(siteName, siteFootageSigningCaSigner, keySpec);
            // The keySpec is dropped for DEVICE_VMA_CLIENT; only the other two signers receive it.
            case DEVICE_VMA_CLIENT -> new VdsDeviceClientCsrSigner(siteName, deviceAtSiteCertificateSigner);
            case VMA_SIGNING -> new VdsVmSigningCertificateSigner(siteName, signingAtSiteCertificateSigner, keySpec);
        };
    }
}
