/*
 * Implements the framework's consent service over OidcStore: each consent is encoded to JSON by
 * the codec, encrypted by the cipher and stored under a key derived from the client id and
 * principal name. Lookups reverse that chain, decrypting before decoding, then check the result
 * against the requested identity.
 */
package com.albenex.pss.oidc.persistence;

import java.util.Objects;

import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsent;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationConsentService;
import org.springframework.util.Assert;

public final class PersistentOidcAuthorizationConsentService implements OAuth2AuthorizationConsentService {
    private final OidcStore store;
    private final OidcPayloadCipher cipher;
    /**
     * Created per service; the codec keeps no state beyond its JSON mapper.
     */
    private final OidcAuthorizationCodec codec = new OidcAuthorizationCodec();

    public PersistentOidcAuthorizationConsentService(OidcStore store, OidcPayloadCipher cipher) {
        this.store = Objects.requireNonNull(store);
        this.cipher = Objects.requireNonNull(cipher);
    }

    @Override
    public void save(OAuth2AuthorizationConsent consent) {
        Assert.notNull(consent, "consent cannot be null");
        // Encoding happens before encryption, so the store only receives cipher output.
        store.saveConsent(OidcStorageKeys.consent(consent.getRegisteredClientId(), consent.getPrincipalName()),
                cipher.encrypt(codec.encodeConsent(consent)));
    }

    @Override
    public void remove(OAuth2AuthorizationConsent consent) {
        Assert.notNull(consent, "consent cannot be null");
        store.removeConsent(OidcStorageKeys.consent(consent.getRegisteredClientId(), consent.getPrincipalName()));
    }

    @Override
    public OAuth2AuthorizationConsent findById(String registeredClientId, String principalName) {
        Assert.hasText(registeredClientId, "registeredClientId cannot be empty");
        Assert.hasText(principalName, "principalName cannot be empty");
        var payload = store.findConsent(OidcStorageKeys.consent(registeredClientId, principalName));
        // A missing row yields null, which the framework treats as no consent.
        if (payload == null) {
            return null;
        }
        var consent = codec.decodeConsent(cipher.decrypt(payload));
        // The key comes from the same pair, but the payload carries its own copy; a mismatch fails
        // loudly instead of returning a consent for a different client or principal.
        if (!registeredClientId.equals(consent.getRegisteredClientId())
                || !principalName.equals(consent.getPrincipalName())) {
            throw new IllegalStateException("OIDC consent identity mismatch");
        }
        return consent;
    }
}
