/*
 * Storage operations for authorization and consent rows, addressed by precomputed keys or hashes,
 * with payloads kept as opaque strings.
 */
package com.albenex.pss.oidc.persistence;

public interface OidcStore {
    Authorization findAuthorization(String authorizationKey);
    Authorization findAuthorizationByToken(String column, String tokenHash);
    void saveAuthorization(Authorization authorization);
    void removeAuthorization(String authorizationKey, Long version);
    int purgeExpiredAuthorizations(long now, int maximum);

    String findConsent(String consentKey);
    void saveConsent(String consentKey, String payload);
    void removeConsent(String consentKey);

    /**
     * Snapshot of one authorization row; version is a Long so it can be null, and
     * removeAuthorization takes it alongside the key.
     */
    record Authorization(String key, Long version, String payload, String stateHash, String codeHash,
                         String accessTokenHash, String idTokenHash, long expiresAt) { }
}
