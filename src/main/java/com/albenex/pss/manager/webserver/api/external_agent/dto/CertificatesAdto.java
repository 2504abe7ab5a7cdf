/*
 * Groups the footage-signing, client-authentication, VMA root and enrolled VMCA certificates, and
 * lets a partial set be overlaid onto another.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class CertificatesAdto {
	@Schema(description = "Certificate used for signing footage")
	public X509CertificateAdto signing;
	@Schema(description = "Certificate used for client authentication")
	public X509CertificateAdto client;
	@Schema(description = "Root certificate for VMA")
	public X509CertificateAdto vmaRoot;
	@Schema(description = "Enrolled VMCA certificates")
	public List<X509CertificateAdto> enrolledCas;
	
	/**
	 * Copies each non-null field from the argument and leaves the rest unchanged, so a null in the
	 * argument never clears a value. The enrolled list is replaced whole, not combined. A null
	 * argument throws NullPointerException.
	 */
	public void merge(CertificatesAdto certificates) {
		if (certificates.signing != null) {
			signing = certificates.signing;
		}	
		if (certificates.client != null) {
			client = certificates.client;
		}			
		if (certificates.vmaRoot != null) {
			vmaRoot = certificates.vmaRoot;
		}
		if (certificates.enrolledCas != null) {
			enrolledCas = certificates.enrolledCas;
		}
	}
}
