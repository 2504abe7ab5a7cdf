/*
 * Signs certificate requests from a site using the VMCA issuer held by the status checker. sign
 * refuses when the checker reports that signing is not possible. It then parses the PEM and
 * requires the request's subject name and extensions to match the key spec originally issued. Next
 * it builds an audit handler keyed by site name. Last, a local handler issues the certificate,
 * stores it as VMA_SIGNING and audits it.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

import java.security.GeneralSecurityException;
import java.time.Duration;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class SigningAtSiteCertificateSigner {

	private final VmcaStatusChecker vmcaStatusChecker;
	private final LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory;
	private final CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory;
	/**
	 * Set once from validityDays in the constructor, so every certificate this signer issues gets
	 * the same span.
	 */
	private final Duration validity;

	public SigningAtSiteCertificateSigner(VmcaStatusChecker vmcaStatusChecker,
			LocalCsrSigningHandlerFactory localCsrSigningHandlerFactory,
			CsrSignerAuditHandlerFactory csrSignerAuditHandlerFactory,
			int validityDays) {
		this.vmcaStatusChecker = vmcaStatusChecker;
		this.localCsrSigningHandlerFactory = localCsrSigningHandlerFactory;
		this.csrSignerAuditHandlerFactory = csrSignerAuditHandlerFactory;
		this.validity = Duration.ofDays(validityDays);
	}

	public StoredCertificateChain sign(final String csrPem, final GenerateKeySpecAdto originalKeySpec, final String siteName) 
			throws CertificateLogic.CertificateSigningException, KeyInvalidException, DecryptionFailureException, GeneralSecurityException, EncryptionKeyException {

		// The readiness check and getVmca() are separate calls on the same checker, so the issuer
		// used is whatever the checker holds when the handler is built.
		if (!vmcaStatusChecker.canSignCertificatesRightNow()) {
			throw new GeneralSecurityException("VideoManager currently cannot sign certificates");
		}

		CsrParser csrParser = new CsrParser();
		PKCS10CertificationRequest csr = csrParser.parse(csrPem);

		// Any failure in these checks ends sign before an audit handler is made or the issuer's
		// private key is decrypted.
		new X500NameVerifier(originalKeySpec.x500NameMap).verify(csr);
		new KeyExtensionVerifier(originalKeySpec.extensionsMap).verify(csr);
		CsrSignerAuditHandler auditHandler = csrSignerAuditHandlerFactory.getForSiteSigning(siteName);
		LocalCsrSigningHandler localCsrSigningHandler = localCsrSigningHandlerFactory.get(vmcaStatusChecker.getVmca(), StoredCertificateType.VMA_SIGNING, auditHandler, validity);
		return localCsrSigningHandler.sign(csr);
	}
}
