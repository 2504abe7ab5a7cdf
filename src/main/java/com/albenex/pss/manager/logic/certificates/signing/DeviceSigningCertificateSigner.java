/*
 * Signs a device's PKCS#10 request with the live footage-signing issuer. sign first checks that
 * the id belongs to a device, with docks not accepted, and that signing is possible right now. It
 * then parses the PEM and checks the request's subject name and extensions against the key spec
 * originally issued. Only after that does it build an audit handler from the device and its
 * location. Last, it gets a local signing handler, which issues, stores and audits the
 * certificate.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

import java.security.GeneralSecurityException;
import java.time.Duration;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DeviceSigningCertificateSigner {
	private final FootageSigningCertLogic footageSigningCertLogic;
	private final DeviceCertificateSigningInfoProvider deviceCertificateSigningInfoProvider;
	private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
	private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
	/**
	 * Built once from validityDays in the constructor, so every certificate from this signer lasts
	 * the same span; for example, 365 gives a one-year Duration.
	 */
	private final Duration validity;

	public DeviceSigningCertificateSigner(FootageSigningCertLogic footageSigningCertLogic,
			DeviceCertificateSigningInfoProvider deviceCertificateSigningInfoProvider,
			LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory,
			CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory,
			int validityDays) {
		this.footageSigningCertLogic = footageSigningCertLogic;
		this.deviceCertificateSigningInfoProvider = deviceCertificateSigningInfoProvider;
		this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
		this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
		this.validity = Duration.ofDays(validityDays);
	}

	public StoredCertificateChain sign(final String deviceDid, final String csrPem, GenerateKeySpecAdto originalKeySpec)
			throws GeneralSecurityException, CertificateLogic.CertificateSigningException, KeyInvalidException,
			DecryptionFailureException, EncryptionKeyException {
		
		// Passing false means a dock id fails with the unknown-device exception, so the info here
		// always comes from a device controller.
		DeviceCertificateSigningInfoProvider.DeviceCertificateSigningInfo deviceSigningInfo = deviceCertificateSigningInfoProvider.get(deviceDid, false);
		if(deviceSigningInfo == null) {
			throw new GeneralSecurityException("Cannot sign certificate for unknown device " + deviceDid);
		}
		
		if (!footageSigningCertLogic.canSignCertificatesRightNow()) {
			throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
		}

		CsrParser csrParser = new CsrParser();
		PKCS10CertificationRequest csr = csrParser.parse(csrPem);
		
		// These checks run on the parsed request before the issuer certificate or its private key
		// is touched, so a request that fails them is stopped before any key is decrypted.
		new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
		new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);
		// The audit handler gets both the device and the location resolved above, so the audit
		// record names the device the certificate was issued for.
		CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForFootageSigningDevice(deviceSigningInfo.device(), deviceSigningInfo.auditLocation());
		
		LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(
				footageSigningCertLogic.getLiveCertificate(), StoredCertificateType.DEVICE_FOOTAGE_SIGNING, auditHandler, validity);
		return localCsrSigningHandler.sign(csr);

	}

}
