/*
 * Signs a device client CSR on behalf of a named site, always locally, passing the
 * LiveCertificateCache to the local handler factory. Unlike the other signers, it has no
 * availability check, no X.500 template check and no CVM routing. It only rejects an empty
 * payload, parses the request, rejects CA requests and builds a site audit handler. The result is
 * always a VMA_DEVICE_CLIENT chain.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.time.Duration;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DeviceAtSiteCertificateSigner {
    private final LiveCertificateCache liveCertificateCache;
    private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
    private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
    private final Duration validity;

    public DeviceAtSiteCertificateSigner(LiveCertificateCache liveCertificateCache, LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory, CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory, int validityDays) {
        this.liveCertificateCache = liveCertificateCache;
        this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
        this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
        // Whole days are converted once, so every signing from this instance uses the same
        // validity.
        validity = Duration.ofDays(validityDays);
    }

    /**
     * siteName reaches only the audit handler, not the certificate contents.
     */
    public StoredCertificateChain sign(String csrPem, String siteName) throws CertificateLogic.CertificateSigningException, KeyInvalidException, DecryptionFailureException, GeneralSecurityException, EncryptionKeyException {

        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);

        // Verify the csr is not for a CA
        new NotACaVerifier().verify(csr);

        // Certificate request will be signed locally
        CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForSite(siteName);
        // The LiveCertificateCache goes where the other signers pass the VMCA obtained from the
        // status checker.
        LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(liveCertificateCache, StoredCertificateType.VMA_DEVICE_CLIENT, auditHandler, validity);
        return localCsrSigningHandler.sign(csr);
    }
}
