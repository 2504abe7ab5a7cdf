package com.albenex.pss.util.jose;

import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

/**
 * JSON Web Signature helpers: signing a {@link JwsJson} object with one or more keys, reading
 * a compact JWS without verifying it, and validating a certificate chain.
 */
public class JwsUtil {

    /**
     * Signs the payload (the JSON of the target without its signatures) with each key, putting
     * the signer's certificate chain in the x5c header, and sets the target's signatures.
     * @throws IllegalStateException if a key can't sign
     */
    public static void sign(String payload, List<PublicJsonWebKey> keys, JwsJson target) {
        List<String> signatures = new ArrayList<>();
        for (PublicJsonWebKey key : keys) {
            try {
                JsonWebSignature jws = new JsonWebSignature();
                jws.setPayload(payload);
                jws.setAlgorithmHeaderValue(key.getPublicKey() instanceof ECPublicKey
                        ? AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256 : AlgorithmIdentifiers.RSA_USING_SHA256);
                if (key.getCertificateChain() != null) {
                    jws.setCertificateChainHeaderValue(key.getCertificateChain().toArray(new X509Certificate[0]));
                }
                jws.setKey(key.getPrivateKey());
                signatures.add(jws.getDetachedContentCompactSerialization());
            } catch (JoseException e) {
                throw new IllegalStateException("Can't sign: " + e.getMessage(), e);
            }
        }
        target.signatures = signatures;
    }

    private static JsonWebSignature parse(String compactJws) {
        if (compactJws == null) {
            return null;
        }
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(compactJws);
            return jws;
        } catch (JoseException e) {
            return null;
        }
    }

    /** The certificate chain (x5c header) of a compact JWS, not verified; null if it has none or can't be read. */
    public static List<X509Certificate> extractUnverifiedCertChain(String compactJws) {
        JsonWebSignature jws = parse(compactJws);
        if (jws == null) {
            return null;
        }
        try {
            return jws.getCertificateChainHeaderValue();
        } catch (JoseException e) {
            return null;
        }
    }

    /** The payload of a compact JWS, not verified; null if it can't be read. */
    public static String extractUnverifiedPayload(String compactJws) {
        JsonWebSignature jws = parse(compactJws);
        return jws == null ? null : jws.getUnverifiedPayload();
    }

    /**
     * Validates the chain (leaf first) against the trust anchors as at the given date, without
     * revocation checks.
     * @throws GeneralSecurityException if it is not valid
     */
    public static void verifyX509CertificateChain(List<X509Certificate> chain, Set<TrustAnchor> trustAnchors, Date date)
            throws GeneralSecurityException {
        PKIXParameters params = new PKIXParameters(trustAnchors);
        params.setRevocationEnabled(false);
        params.setDate(date);
        CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
    }
}
