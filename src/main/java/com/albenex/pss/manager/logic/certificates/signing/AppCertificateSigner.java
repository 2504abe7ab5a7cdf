/*
 * Signs a transfer-agent client's PEM CSR after a chain of checks, then either forwards it to the
 * CVM or signs it locally with the VMCA. sign refuses when the status checker reports that signing
 * is unavailable, rejects an empty payload, parses it, and runs the name-template and not-a-CA
 * verifiers. Only after every check passes does it ask the status checker which route to take.
 * Both routes produce a TRANSFER_AGENT_CLIENT StoredCertificateChain, and the validity fixed at
 * construction applies only to the local route.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateChainImporter;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Map;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Signs app client CSRs: they are passed to the CVM when it is issuing certificates, otherwise they are signed by
 * the local VMA CA.
 */
public class AppCertificateSigner {

    private final VmcaStatusChecker vmcaStatusChecker;
    private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
    private final RemoteCsrSigningHandlerFactory remoteCsrSigningHandlerFactory;
    private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
    /**
     * Converted once from whole days; for example, 365 becomes a 365-day Duration that is handed
     * to every local handler built by this instance.
     */
    private final Duration validity;

    public AppCertificateSigner(VmcaStatusChecker vmcaStatusChecker, LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory, RemoteCsrSigningHandlerFactory remoteCsrSigningHandlerFactory, CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory, int validityDays) {
        this.vmcaStatusChecker = vmcaStatusChecker;
        this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
        this.remoteCsrSigningHandlerFactory = remoteCsrSigningHandlerFactory;
        this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
        this.validity = Duration.ofDays(validityDays);
    }

    /**
     * clientId is used only for the local audit entry, and csrTemplate is handed to
     * X500NameVerifier to check the parsed request's subject.
     */
    public StoredCertificateChain sign(String clientId, Map<String, String> csrTemplate, String csrPem) throws GeneralSecurityException, CertificateLogic.CertificateSigningException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
        // The availability check comes first, so nothing is parsed or verified while signing is
        // unavailable.
        if (!vmcaStatusChecker.canSignCertificatesRightNow()) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);

        // Verify X.500 name
        new X500NameVerifier(csrTemplate).verify(csr);

        // Verify the csr is not for a CA
        new NotACaVerifier().verify(csr);

        // Certificate request needs to go to the CVM
        if (vmcaStatusChecker.isCvmIssuingCerts()) {

            // The remote route sends the original PEM string rather than the parsed CSR and builds
            // a VMA_CA CertificateChainImporter with an empty callback. No audit handler or
            // validity is involved on this route.
            RemoteCsrSigningHandler remoteCsrSigner = remoteCsrSigningHandlerFactory.get(
                    new CertificateChainImporter(StoredCertificateType.VMA_CA, () -> {}) // no-op callback
            );
            return remoteCsrSigner.sign(StoredCertificateType.TRANSFER_AGENT_CLIENT, csrPem);
        }

        // Certificate request will be signed locally
        CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForLocalTransferAgent(clientId);
        // The audit entry is tied to the client id, and the current VMCA from the status checker
        // is passed to the factory together with the configured validity.
        LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(vmcaStatusChecker.getVmca(), StoredCertificateType.TRANSFER_AGENT_CLIENT, auditHandler, validity);
        return localCsrSigningHandler.sign(csr);
    }
}
