/*
 * Issues signing certificates under one issuer. The subject name is worked out once, in the
 * constructor, from the issuer name and a public URI. Each generate call then makes a new key pair
 * and a certificate for it, signed with the issuer's private key. Validity starts at the moment of
 * the call and lasts for the configured duration. Security errors from key or certificate creation
 * are rethrown as CertificateCreateException.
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

public class VmaCaCvmSigningCertificateGenerator {
    private final Duration duration;
    private final PrivateKey issuerPrivateKey;
    private final X500Name issuerX500Name;
    private final X500Name signingCertificateX500Name;


    public VmaCaCvmSigningCertificateGenerator(
            final Duration duration,
            final PrivateKey issuerPrivateKey,
            final X500Name issuerX500Name,
            final String publicUri
    ) {
        this.duration = duration;
        this.issuerPrivateKey = issuerPrivateKey;
        this.issuerX500Name = issuerX500Name;
        // This must come after the issuerX500Name assignment, because the name generator reads
        // that field; called earlier, it would get null.
        this.signingCertificateX500Name = generateSigningCertificateX500Name(publicUri);
    }

    public KeyPairWithCertificate generate() throws CertificateCreateException {
        // Every call makes a new key pair, so repeated calls give certificates for different keys
        // that share the same subject name.
        final KeyPair keyPair = generateKeyPair();

        final Instant start = Instant.now();
        // Start is read once so both bounds come from the same clock reading; a 30-day duration
        // gives validity from this call until exactly 30 days later.
        final Instant end = start.plus(duration);

        return new KeyPairWithCertificate(keyPair, createCertificate(signingCertificateX500Name, keyPair.getPublic(), issuerX500Name, issuerPrivateKey, start, end));
    }

    /**
     * Returns the name fixed at construction, which is the subject of every certificate that
     * generate makes.
     */
    public X500Name getSigningCertificateX500Name() {
        return signingCertificateX500Name;
    }

    private KeyPair generateKeyPair() throws CertificateCreateException {
        try {
            return CertificateUtil.createKeyPair();
        } catch (GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to generate keypair for intermediate signing certificate", e);
        }
    }

    private X509Certificate createCertificate(
            final X500Name signingCertName,
            final PublicKey publicKey,
            final X500Name issuerX500Name,
            final PrivateKey issuerPrivateKey,
            final Instant start,
            final Instant end
    ) throws CertificateCreateException {
        try {
            return CertificateUtil.createSigningCertificate(
                    signingCertName, publicKey, issuerX500Name,
                    issuerPrivateKey, start, end);
        } catch (GeneralSecurityException e) {
            throw new CertificateCreateException("Failed to create intermediate signing certificate", e);
        }
    }

    private X500Name generateSigningCertificateX500Name(
            final String publicUri
    ) {
        X500NamePartProvider certNameProvider = new X500NamePartProvider(issuerX500Name, publicUri);

        VmcaSigningX500NameGenerator signingCertX500NameGenerator = new VmcaSigningX500NameGenerator(certNameProvider);
        return signingCertX500NameGenerator.generateX500Name();
    }

}
