/*
 * Signs a site's request for a footage-signing CA certificate with the live footage-signing
 * issuer. The steps match the device signer but skip the device lookup: check that signing is
 * possible, parse the PEM, and match subject and extensions against the original key spec. It then
 * builds an audit handler by site name and issues through a local handler. The stored type is
 * DEVICE_FOOTAGE_SIGNING, the same as for devices, and validity comes from this signer's own
 * validityDays.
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

public class SiteFootageSigningCaSigner {

	private final FootageSigningCertLogic footageSigningCertLogic;
	private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
	private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
	private final Duration validity;

	public SiteFootageSigningCaSigner(FootageSigningCertLogic footageSigningCertLogic,
			LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory, 
			CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory,
			int validityDays) {
		this.footageSigningCertLogic = footageSigningCertLogic;
		this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
		this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
		this.validity = Duration.ofDays(validityDays);
	}

	public StoredCertificateChain sign(final String csrPem, final GenerateKeySpecAdto originalKeySpec, String siteName)
			throws GeneralSecurityException, CertificateLogic.CertificateSigningException, KeyInvalidException,
			DecryptionFailureException, EncryptionKeyException {

		// Checked first so a request is not even parsed when signing is unavailable; the live
		// certificate itself is read later, when the handler is built.
		if (!footageSigningCertLogic.canSignCertificatesRightNow()) {
			throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
		}
		CsrParser csrParser = new CsrParser();
		PKCS10CertificationRequest csr = csrParser.parse(csrPem);
		new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
		new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);
		// The audit record is keyed by the site name rather than a device and location, which is
		// what sets this flow apart from the device signer.
		CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForSiteFootageSigningCa(siteName);
		LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(
				footageSigningCertLogic.getLiveCertificate(), StoredCertificateType.DEVICE_FOOTAGE_SIGNING, auditHandler, validity);
		return localCsrSigningHandler.sign(csr);
	}

}
