/*
 * Returns a new CertificateX500NameDecoder on each call.
 */
package com.albenex.pss.manager.logic.certificates;

public class CertificateX500NameDecoderFactory {
	public CertificateX500NameDecoder get() {
		return new CertificateX500NameDecoder();
	}
}
