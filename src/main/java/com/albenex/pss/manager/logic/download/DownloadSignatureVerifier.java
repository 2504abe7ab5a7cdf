/*
 * Verification is a fixed series of gates that returns at the first failure: missing signature,
 * certificate chain, trust anchors, JWS signature, manifest parsing, then the manifest fields
 * against what was downloaded. Problems with the signature or the signer give VERIFICATION_ERROR,
 * while a size or digest that differs gives FAIL_BAD_DIGEST. Only a matching digest yields
 * success. The anchor set is fixed at construction and only read, so one verifier can serve many
 * calls.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileSignatureAdto;
import com.albenex.pss.util.jose.JwsUtil;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import com.google.gson.JsonParseException;

/**
 * Checks the signature (compact JWS) a device gave a downloaded file: the signer's certificate
 * chain (x5c header) must lead to one of the footage signing trust anchors as at the download
 * time, the signature must be good for the leaf certificate's key, and the signed manifest
 * (device, file name, size, SHA-256) must match the downloaded file.
 */
public class DownloadSignatureVerifier {

    /**
     * The roots a signer's chain must reach; if this is null or empty, every signed file fails
     * with VERIFICATION_ERROR.
     */
    private final Set<TrustAnchor> trustAnchors;

    public DownloadSignatureVerifier(Set<TrustAnchor> trustAnchors) {
        this.trustAnchors = trustAnchors;
    }

    /**
     * @param computedDigest the SHA-256 worked out while downloading; without it the content
     *                       can't be checked and the result is NOT_VERIFIED
     */
    public SignatureVerificationResult verifySignature(String compactJws, Long size, String deviceFileName,
                                                       byte[] computedDigest, String did, Date downloadTime) {
        if (compactJws == null || compactJws.isEmpty()) {
            return SignatureVerificationResult.noSignature();
        }
        // The chain is only read from the x5c header here; it is not trusted until the check
        // below.
        List<X509Certificate> chain = JwsUtil.extractUnverifiedCertChain(compactJws);
        if (chain == null || chain.isEmpty()) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signature has no certificate chain");
        }
        if (trustAnchors == null || trustAnchors.isEmpty()) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "No footage signing trust anchors");
        }
        try {
            // Validity is judged at the download time, so a certificate that expired after the
            // file was fetched still passes; with no time given, the current time is used.
            JwsUtil.verifyX509CertificateChain(chain, trustAnchors, downloadTime != null ? downloadTime : new Date());
        } catch (GeneralSecurityException e) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Certificate chain not trusted: " + e.getMessage(), e);
        }
        String payload;
        try {
            JsonWebSignature jws = new JsonWebSignature();
            // Blocking the none algorithm stops an unsigned token from passing verifySignature.
            jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.BLOCK, AlgorithmIdentifiers.NONE));
            jws.setCompactSerialization(compactJws);
            // The leaf certificate, first in the chain, holds the signing key; only a chain
            // already anchored reaches this point.
            jws.setKey(chain.get(0).getPublicKey());
            if (!jws.verifySignature()) {
                return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signature does not match");
            }
            payload = jws.getPayload();
        } catch (JoseException e) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signature can't be checked: " + e.getMessage(), e);
        }
        ExternalAgentFileSignatureAdto manifest;
        try {
            manifest = MetadataGsonBuilder.createSimpleGson().fromJson(payload, ExternalAgentFileSignatureAdto.class);
        } catch (JsonParseException e) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signed manifest can't be read", e);
        }
        if (manifest == null) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signed manifest is empty");
        }
        // Each manifest field is compared only when both sides have it, so a manifest without a
        // did, a filename or a positive size skips that check.
        if (did != null && manifest.did != null && !did.equals(manifest.did)) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signed by device " + manifest.did + ", downloaded from " + did);
        }
        if (deviceFileName != null && manifest.filename != null && !deviceFileName.equals(manifest.filename)) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.VERIFICATION_ERROR, "Signed file name " + manifest.filename + " is not " + deviceFileName);
        }
        // Compared by value; a signed size of 1048576 against 1048570 downloaded bytes fails here,
        // before any digest is looked at.
        if (size != null && manifest.size > 0 && size != manifest.size) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.FAIL_BAD_DIGEST, "Signed size " + manifest.size + " is not " + size);
        }
        // If either digest is missing, the content stays unchecked, and that is reported as not
        // verified rather than failed.
        if (computedDigest == null || manifest.sha256 == null) {
            return SignatureVerificationResult.notVerified();
        }
        byte[] signedDigest = decodeDigest(manifest.sha256);
        // A digest that can't be decoded counts as a mismatch; MessageDigest.isEqual also fails
        // when the lengths differ.
        if (signedDigest == null || !MessageDigest.isEqual(signedDigest, computedDigest)) {
            return SignatureVerificationResult.fail(SignatureVerificationResultType.FAIL_BAD_DIGEST, "Signed SHA-256 does not match the downloaded file");
        }
        return SignatureVerificationResult.success();
    }

    /** The SHA-256 of the manifest, given as hex or base64; null if it is neither. */
    private static byte[] decodeDigest(String sha256) {
        String s = sha256.trim();
        try {
            // A SHA-256 in hex is exactly 64 characters (32 bytes); any other length is read as
            // base64, such as the 44-character padded form.
            if (s.length() == 64) {
                return HexFormat.of().parseHex(s);
            }
            return Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            // Thrown both for bad hex digits and for invalid base64, so either case yields null.
            return null;
        }
    }
}
