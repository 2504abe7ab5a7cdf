/*
 * Builds the lookup keys of stored OIDC rows: values such as ids, state and tokens are kept only as
 * SHA-256 hashes (64 hex digits), and a consent is keyed by the hash of its client and principal.
 */
package com.albenex.pss.oidc.persistence;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class OidcStorageKeys {

    private OidcStorageKeys() {
    }

    /**
     * The lower-case hex SHA-256 of the UTF-8 value, or null for a null value.
     */
    static String hash(String value) {
        if (value == null) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * The key of the consent a principal gave a client. The client id is length-prefixed, so no two
     * pairs give the same text to hash.
     */
    static String consent(String registeredClientId, String principalName) {
        return hash(registeredClientId.length() + ":" + registeredClientId + ":" + principalName);
    }
}
