/*
 * Turns a parsed PKCS#10 request into an X509Certificate issued under a fixed issuer certificate
 * and private key, using Bouncy Castle. sign is the only entry point: it delegates to signCsr and
 * turns any security, I/O or operator-creation failure into a logged CertificateSigningException.
 * signCsr builds a v3 certificate from a time-based serial, the requested validity window, the
 * CSR's subject and public key, and every extension the CSR asks for. It signs the certificate
 * with an algorithm chosen from the private key's type and re-parses the encoding through the JDK
 * certificate factory.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Given the signer, sign the given csr with the given validity period, converted to a valid X509Certificate
 */
public class CsrSigner {

    private static final Log LOG = Log.makeLog();

    private final X509Certificate issuer;
    private final PrivateKey signingPrivateKey;
    /**
     * The issuer and key are fixed per instance, while each sign call supplies its own validity
     * window.
     */
    public CsrSigner(X509Certificate issuer, PrivateKey signingPrivateKey) {
        this.issuer = issuer;
        this.signingPrivateKey = signingPrivateKey;
    }

    X509Certificate sign(PKCS10CertificationRequest csr, Instant validFrom, Instant validTo) throws CertificateLogic.CertificateSigningException {
        try {
            return signCsr(csr, issuer, signingPrivateKey, validFrom, validTo);
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            LOG.error(e, "Failed to sign CSR file");
            throw new CertificateLogic.CertificateSigningException("Failed to sign CSR file", e);
        }
    }

    private static X509Certificate signCsr(PKCS10CertificationRequest csr, X509Certificate issuer, PrivateKey privateKey, Instant start, Instant end) throws GeneralSecurityException, IOException, OperatorCreationException {
        // Process CSR
        long serial = CertificateUtil.getNextSerial(start);

        // The serial comes from CertificateUtil.getNextSerial, keyed on the start instant, and is
        // wrapped in a BigInteger as the builder requires.
        BigInteger certSerialNumber = BigInteger.valueOf(serial);
        JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(csr);
        // The issuer name is taken from the issuer certificate, and the subject and public key are
        // copied unchanged from the CSR. Date.from keeps the instants only to millisecond
        // precision.
        JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(
                issuer, certSerialNumber, Date.from(start), Date.from(end), csr.getSubject(), jcaCsr.getPublicKey());

        // Add "requested extensions" from the CSR
        Extensions extensions = CertificateUtil.getExtensionsFromCsr(csr);
        // When getExtensionsFromCsr returns null, the certificate gets no extensions, since
        // nothing else adds any. Otherwise every requested extension is copied with its critical
        // flag, with no filtering in this method.
        if (extensions != null) {
            for (ASN1ObjectIdentifier extensionId : extensions.getExtensionOIDs()) {
                Extension extension = extensions.getExtension(extensionId);
                certificateBuilder.addExtension(extensionId, extension.isCritical(), extension.getParsedValue());
            }
        }

        // Pick appropriate signature algorithm
        String signatureAlgorithm = CertificateUtil.getSignatureAlgorithmForKey(privateKey.getAlgorithm());
        // The algorithm name depends only on the key's getAlgorithm value, so the issuer key type
        // alone decides the signature scheme.
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm);
        ContentSigner signer = signerBuilder.build(privateKey);
        // Building the holder signs the certificate body with the issuer's private key.
        X509CertificateHolder holder = certificateBuilder.build(signer);

        // Create and return a java X509Certificate
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Round-tripping the DER encoding through the standard X.509 CertificateFactory yields a
        // JDK X509Certificate rather than the Bouncy Castle holder, and the stream is closed
        // afterwards.
        try (InputStream is = new ByteArrayInputStream(holder.getEncoded())) {
            return (X509Certificate) certFactory.generateCertificate(is);
        }
    }
}
