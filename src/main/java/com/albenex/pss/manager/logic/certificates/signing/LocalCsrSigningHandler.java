/*
 * Issues a certificate from a parsed request with an issuer fixed at construction, stores it, and
 * records an audit entry. sign takes the current instant as the start of validity and adds the
 * configured duration for the end. For example, a 30-day validity starting now ends exactly 30
 * days later.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.util.DateUtil;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class LocalCsrSigningHandler {
	private final CsrSigner csrSigner;
	private final CsrSignerDbHandler dbHandler;
	private final Duration validity;
	private final CsrSignerAuditHandler auditHandler;
	

	public LocalCsrSigningHandler(CsrSigner csrSigner, CsrSignerDbHandler dbHandler, Duration validity,
			CsrSignerAuditHandler auditHandler) {
		this.csrSigner = csrSigner;
		this.dbHandler = dbHandler;
		this.validity = validity;
		this.auditHandler = auditHandler;
	}

	public StoredCertificateChain sign(PKCS10CertificationRequest csr) throws CertificateLogic.CertificateSigningException {
		Instant start = DateUtil.getInstant();
		Instant end = start.plus(validity);

		X509Certificate signedX509 = csrSigner.sign(csr, start, end);
		// The audit call comes only after persisting succeeds, so a failed save leaves no audit
		// record for the certificate.
		StoredCertificateChain certificateChain = dbHandler.persistSignedCertificate(signedX509);
		auditHandler.audit(signedX509);
		return certificateChain;
	}

}
