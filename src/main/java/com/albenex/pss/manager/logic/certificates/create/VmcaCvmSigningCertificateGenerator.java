/*
 * Issues an intermediate signing certificate for the VMCA, signed with the given issuer key. The
 * subject name is derived once in the constructor from the issuer name and the public URI. Each
 * generate call creates a new key pair and a certificate valid from the current instant for the
 * fixed duration.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Creates a key pair and signing certificate, issued by the given issuer,
 * to be used by the VMCA.
 *
 */
public class VmcaCvmSigningCertificateGenerator {
	private final Duration duration;
	private final PrivateKey issuerPrivateKey;
	private final X500Name issuerX500Name;
	private final X500Name signingCertificateX500Name;

	/**
	 *
	 * @param duration             duration of the certificate
	 * @param issuerPrivateKey     private key of the issuer
	 * @param issuerX500Name       X500Name of the issuer
	 * @param publicUri            public URI of the server
	 */
	public VmcaCvmSigningCertificateGenerator(Duration duration, PrivateKey issuerPrivateKey,
			X500Name issuerX500Name, String publicUri) {
		this.duration = duration;
		this.issuerPrivateKey = issuerPrivateKey;
		this.issuerX500Name = issuerX500Name;
		// Must run after issuerX500Name is set, since building the name reads it.
		this.signingCertificateX500Name = generateSigningCertificateX500Name(publicUri);
	}

	public KeyPairWithCertificate generate() throws CertificateCreateException {
		KeyPair keyPair = generateKeyPair();
		Instant start = Instant.now();
		// Example: with a Duration of 365 days, a call at instant T gives validity from T to T
		// plus 365 days; the end is not bounded by the issuer's expiry here.
		Instant end = start.plus(duration);
		return new KeyPairWithCertificate(keyPair,
				createCertificate(signingCertificateX500Name, keyPair.getPublic(), issuerX500Name, issuerPrivateKey, start, end));
	}

	public X500Name getSigningCertificateX500Name() {
		return signingCertificateX500Name;
	}

	/**
	 * Key creation failures are wrapped with a message that names the intermediate signing
	 * certificate.
	 */
	private KeyPair generateKeyPair() throws CertificateCreateException {
		try {
			return CertificateUtil.createKeyPair();
		} catch (GeneralSecurityException e) {
			throw new CertificateCreateException("Failed to generate keypair for intermediate signing certificate", e);
		}
	}

	private X509Certificate createCertificate(X500Name signingCertName, PublicKey publicKey, X500Name issuerX500Name,
			PrivateKey issuerPrivateKey, Instant start, Instant end) throws CertificateCreateException {
		try {
			// Only the new public key goes into the certificate; the issuer's private key signs it
			// under the issuer's name.
			return CertificateUtil.createSigningCertificate(signingCertName, publicKey, issuerX500Name, issuerPrivateKey, start, end);
		} catch (GeneralSecurityException e) {
			throw new CertificateCreateException("Failed to create intermediate signing certificate", e);
		}
	}

	private X500Name generateSigningCertificateX500Name(String publicUri) {
		X500NamePartProvider certNameProvider = new X500NamePartProvider(issuerX500Name, publicUri);
		VmcaSigningX500NameGenerator signingCertX500NameGenerator = new VmcaSigningX500NameGenerator(certNameProvider);
		return signingCertX500NameGenerator.generateX500Name();
	}
}
