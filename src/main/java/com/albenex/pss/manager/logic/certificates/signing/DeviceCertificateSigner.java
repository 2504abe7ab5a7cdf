/*
 * Signs a device client CSR after checking it against the key specification originally generated
 * for that device. The device is resolved first, so an unknown id fails before any other check.
 * Availability, an empty payload, parsing, the X.500 name map and the extension map are then
 * checked in that order. When the status checker reports that the CVM is issuing certificates, the
 * raw PEM goes to the remote handler; otherwise the VMCA signs locally with an audit entry naming
 * the device and its location. Both routes yield a VMA_DEVICE_CLIENT chain.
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
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.util.StringUtil;

import java.security.GeneralSecurityException;
import java.time.Duration;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DeviceCertificateSigner {

    private final DeviceCertificateSigningInfoProvider deviceCertificateSigningInfoProvider;
    private final VmcaStatusChecker vmcaStatusChecker;
    private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
    private final RemoteCsrSigningHandlerFactory remoteCsrSigningHandlerFactory;
    private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
    private final Duration validity;

    public DeviceCertificateSigner(DeviceCertificateSigningInfoProvider deviceCertificateSigningInfoProvider, VmcaStatusChecker vmcaStatusChecker, LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory, RemoteCsrSigningHandlerFactory remoteCsrSigningHandlerFactory, CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory, int validityDays) {
        this.deviceCertificateSigningInfoProvider = deviceCertificateSigningInfoProvider;
        this.vmcaStatusChecker = vmcaStatusChecker;
        this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
        this.remoteCsrSigningHandlerFactory = remoteCsrSigningHandlerFactory;
        this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
        this.validity = Duration.ofDays(validityDays);
    }

    /**
     * originalKeySpec's x500NameMap and extensionsMap are read directly, so a null spec throws
     * NullPointerException once parsing has succeeded.
     */
    public StoredCertificateChain signDeviceClientCertRequest(String deviceDid, String csrPem, GenerateKeySpecAdto originalKeySpec) throws GeneralSecurityException, KeyInvalidException, CertificateLogic.CertificateSigningException, DecryptionFailureException, EncryptionKeyException {
        // A null result from the provider for this id is treated as an unknown device and ends the
        // call with a GeneralSecurityException.
        final DeviceCertificateSigningInfoProvider.DeviceCertificateSigningInfo deviceSigningInfo = deviceCertificateSigningInfoProvider.get(deviceDid, true);
        if (deviceSigningInfo == null) {
            throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
        }

        if (!vmcaStatusChecker.canSignCertificatesRightNow()) {
            throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
        }

        if (StringUtil.isEmpty(csrPem)) {
            throw new CertificateLogic.CertificateSigningException("CSR payload is empty");
        }

        CsrParser csrParser = new CsrParser();
        // There is no NotACaVerifier step here; the requested extensions are checked against the
        // spec's extensionsMap by KeyExtensionVerifier instead.
        PKCS10CertificationRequest csr = csrParser.parse(csrPem);

        // Verify X.500 name
        new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);

        // Verify key extensions
        new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);

        // Certificate request needs to go to the CVM
        if (vmcaStatusChecker.isCvmIssuingCerts()) {

            // The remote route receives the PEM string and a VMA_CA importer with an empty
            // callback, so neither the audit handler nor the validity is used there.
            RemoteCsrSigningHandler remoteCsrSigningHandler = remoteCsrSigningHandlerFactory.get(
                    new CertificateChainImporter(StoredCertificateType.VMA_CA, () -> {}) // no-op callback
            );
            return remoteCsrSigningHandler.sign(StoredCertificateType.VMA_DEVICE_CLIENT, csrPem);
        }

        // Certificate request will be signed locally
        CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForLocalDevice(deviceSigningInfo.device(), deviceSigningInfo.auditLocation());
        // The audit entry names the device and the audit location from the signing info looked up
        // at the start, and the issuer is the current VMCA.
        LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(vmcaStatusChecker.getVmca(), StoredCertificateType.VMA_DEVICE_CLIENT, auditHandler, validity);
        return localCsrSigningHandler.sign(csr);
    }
}
