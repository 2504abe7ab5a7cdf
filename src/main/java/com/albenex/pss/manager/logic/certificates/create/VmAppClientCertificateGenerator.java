/*
 * Issues client certificates for VM App clients, signed by a given issuer. The subject name is
 * built once in the constructor from the issuer's name and the public URI, and every generate call
 * reuses it. Each call makes a new key pair and a certificate that is valid from now for up to
 * 3650 days, cut short at the issuer's expiry.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Creates a key pair and certificate, signed by the given issuer, to be used
 * by VM App clients.
 *
 */
public class VmAppClientCertificateGenerator {
	/**
	 * Only the issuer's expiry date is read from it, to bound the client certificate's validity.
	 */
	private final StoredCertificate issuer;
	private final PrivateKey issuerPrivateKey;
	private final X500Name issuerX500Name;
	private final X500Name clientCertificateX500Name;

	public VmAppClientCertificateGenerator(StoredCertificate issuer, PrivateKey issuerPrivateKey, X500Name issuerX500Name, String publicUri) {
		this.issuer = issuer;
		this.issuerPrivateKey = issuerPrivateKey;
		this.issuerX500Name = issuerX500Name;
		// Computed after issuerX500Name is assigned, because building the name reads that field.
		clientCertificateX500Name = generateClientCertificateX500Name(publicUri);
	}

	private X500Name generateClientCertificateX500Name(String publicUri) {
		X500NamePartProvider certNameProvider = new X500NamePartProvider(issuerX500Name, publicUri);
		VmAppClientCertificateX500NameGenerator clientCertX500NameGenerator = new VmAppClientCertificateX500NameGenerator(certNameProvider);
		return clientCertX500NameGenerator.generateX500Name();
	}

	public KeyPairWithCertificate generate() throws CertificateCreateException {
		Pair<Instant, Instant> certificateDates = getClientCertificateDates(issuer.getExpiryDate());
		KeyPair clientKeyPair = generateKeyPair();
		// The subject is the precomputed client name and the issuer name and key come from the
		// constructor; only the new public key is placed in the certificate.
		X509Certificate clientCertificate = createClientCertificate(clientKeyPair.getPublic(), issuerX500Name, issuerPrivateKey, certificateDates.getLeft(), certificateDates.getRight());
		return new KeyPairWithCertificate(clientKeyPair, clientCertificate);
	}

	private static Pair<Instant, Instant> getClientCertificateDates(Instant rootExpireDate) {
		Instant startDate = Instant.now();
		// Example: if the issuer expires in two years, the end is cut to that expiry rather than
		// 3650 days out; if the issuer expires in twenty years, the end stays at now plus 3650
		// days.
		Instant endDate = startDate.plus(3650L, ChronoUnit.DAYS);

		// Clamp the end time to the end time of the issuer certificate
		if (endDate.isAfter(rootExpireDate)) {
			endDate = rootExpireDate;
		}

		return Pair.of(startDate, endDate);
	}

	private KeyPair generateKeyPair() throws CertificateCreateException {
		try {
			return CertificateUtil.createKeyPair();
		} catch (GeneralSecurityException e) {
			throw new CertificateCreateException("Failed to generate keypair for client certificate", e);
		}
	}

	/**
	 * The issuerPrivateKey parameter shadows the field of the same name; generate passes the
	 * field, so both hold the same key.
	 */
	private X509Certificate createClientCertificate(PublicKey publicKey, X500Name issuerName,
			PrivateKey issuerPrivateKey, Instant start, Instant end ) throws CertificateCreateException {
		try {
			return CertificateUtil.createClientCertificate(clientCertificateX500Name,
					publicKey,
					issuerName,
					issuerPrivateKey,
					start,
					end);
		} catch (GeneralSecurityException e) {
			throw new CertificateCreateException("Failed to create client certificate", e);
		}
	}

	public X500Name getClientCertificateX500Name() {
		return clientCertificateX500Name;
	}
}
