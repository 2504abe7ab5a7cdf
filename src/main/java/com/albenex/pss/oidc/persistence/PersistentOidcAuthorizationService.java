/*
 * Stores OAuth2 authorizations through OidcStore as an encrypted, encoded payload, indexed by
 * hashes of the authorization id, the state attribute and the code, access and id token values,
 * together with an absolute expiry in epoch milliseconds. save works out a retention deadline,
 * stamps it into the payload, purges a bounded batch of expired rows and writes the row with the
 * version carried in VERSION_ATTRIBUTE. Every lookup goes through decode, which treats expired
 * rows as absent, checks that the payload belongs to its row and attaches the row's version so
 * that a later save or remove passes it back. findByToken returns a row only after confirming that
 * the decoded authorization really holds the searched token.
 */
package com.albenex.pss.oidc.persistence;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2ErrorCodes;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.server.authorization.OAuth2Authorization;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationCode;
import org.springframework.security.oauth2.server.authorization.OAuth2AuthorizationService;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.util.Assert;

public final class PersistentOidcAuthorizationService implements OAuth2AuthorizationService {
    /**
     * Package-private so other code can read it; decode sets it from the stored row, and save and
     * remove hand it to the store with the hashed key.
     */
    static final String VERSION_ATTRIBUTE = PersistentOidcAuthorizationService.class.getName() + ".version";
    /**
     * Kept inside the encrypted payload so that decode can compare it with the row's plain
     * expiresAt column.
     */
    private static final String EXPIRY_ATTRIBUTE = PersistentOidcAuthorizationService.class.getName() + ".expiresAt";
    /**
     * Lifetime given to an authorization that holds no code, access token or id token, for example
     * one that only carries a state.
     */
    private static final Duration CONSENT_STATE_LIFETIME = Duration.ofMinutes(10);
    /**
     * Rows stay stored this long after their latest token expires.
     */
    private static final Duration EXPIRED_TOKEN_RETENTION = Duration.ofMinutes(5);
    private static final int PURGE_BATCH_SIZE = 100;
    /**
     * Token type values this service indexes; findByToken returns null for any other type without
     * querying the store.
     */
    private static final Set<String> TOKEN_TYPES = Set.of("state", "code", "access_token", "id_token");

    private final OidcStore store;
    private final OidcPayloadCipher cipher;
    private final RegisteredClientRepository clients;
    private final Clock clock;
    private final OidcAuthorizationCodec codec = new OidcAuthorizationCodec();

    public PersistentOidcAuthorizationService(OidcStore store, OidcPayloadCipher cipher, RegisteredClientRepository clients) {
        this(store, cipher, clients, Clock.systemUTC());
    }

    /**
     * Every expiry check and deadline calculation reads this clock, so a fixed clock makes them
     * repeatable.
     */
    public PersistentOidcAuthorizationService(OidcStore store, OidcPayloadCipher cipher, RegisteredClientRepository clients, Clock clock) {
        this.store = Objects.requireNonNull(store);
        this.cipher = Objects.requireNonNull(cipher);
        this.clients = Objects.requireNonNull(clients);
        this.clock = Objects.requireNonNull(clock);
    }

    @Override
    public void save(OAuth2Authorization authorization) {
        Assert.notNull(authorization, "authorization cannot be null");
        long expiresAt = retentionDeadline(authorization);
        // A deadline already in the past, such as tokens that expired ten minutes ago (deadline
        // five minutes ago), is rejected as invalid_grant before anything is written.
        if (expiresAt <= clock.millis()) throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_GRANT);
        // Only the encrypted copy carries the expiry attribute; the index hashes below are taken
        // from the caller's authorization.
        String payload = cipher.encrypt(codec.encode(OAuth2Authorization.from(authorization).attribute(EXPIRY_ATTRIBUTE, expiresAt).build()));
        // Cleanup runs on every save but removes at most 100 rows, which caps the extra work per
        // write.
        store.purgeExpiredAuthorizations(clock.millis(), PURGE_BATCH_SIZE);
        try {
            // The state and token values are stored only as hashes, and a token that is absent is
            // passed as null.
            store.saveAuthorization(new OidcStore.Authorization(
                    OidcStorageKeys.hash(authorization.getId()),
                    (Long) authorization.getAttribute(VERSION_ATTRIBUTE),
                    payload,
                    OidcStorageKeys.hash(authorization.getAttribute(OAuth2ParameterNames.STATE)),
                    tokenHash(authorization.getToken(OAuth2AuthorizationCode.class)),
                    tokenHash(authorization.getAccessToken()),
                    tokenHash(authorization.getToken(OidcIdToken.class)),
                    expiresAt));
        } catch (OidcStorageConflictException conflict) {
            // A conflict reported by the store for this key and version fails the grant instead of
            // overwriting the stored row.
            throw new OAuth2AuthenticationException(OAuth2ErrorCodes.INVALID_GRANT);
        }
    }

    @Override
    public void remove(OAuth2Authorization authorization) {
        Assert.notNull(authorization, "authorization cannot be null");
        store.removeAuthorization(OidcStorageKeys.hash(authorization.getId()),
                (Long) authorization.getAttribute(VERSION_ATTRIBUTE));
    }

    @Override
    public OAuth2Authorization findById(String id) {
        Assert.hasText(id, "id cannot be empty");
        return decode(store.findAuthorization(OidcStorageKeys.hash(id)));
    }

    @Override
    public OAuth2Authorization findByToken(String token, OAuth2TokenType tokenType) {
        Assert.hasText(token, "token cannot be empty");
        // A null type searches every indexed type; an unknown type can never match, so the store
        // is not asked.
        if (tokenType != null && !TOKEN_TYPES.contains(tokenType.getValue())) return null;
        OAuth2Authorization authorization = decode(store.findAuthorizationByToken(OidcStorageKeys.hash(token), tokenType == null ? null : tokenType.getValue()));
        if (authorization == null) return null;
        // The row was found by hash alone, so the decoded content must confirm the match: with
        // type "code" only the authorization code hash is compared, and with a null type all four
        // types are tried.
        String hash = OidcStorageKeys.hash(token);
        for (String type : tokenType == null ? TOKEN_TYPES : Set.of(tokenType.getValue())) {
            String candidate = switch (type) {
            case "state" -> OidcStorageKeys.hash(authorization.getAttribute(OAuth2ParameterNames.STATE));
            case "code" -> tokenHash(authorization.getToken(OAuth2AuthorizationCode.class));
            case "access_token" -> tokenHash(authorization.getAccessToken());
            case "id_token" -> tokenHash(authorization.getToken(OidcIdToken.class));
            default -> null;
            };
            if (hash.equals(candidate)) return authorization;
        }
        return null;
    }

    private OAuth2Authorization decode(OidcStore.Authorization stored) {
        // Rows past their deadline count as missing even when a purge has not yet deleted them.
        if (stored == null || stored.expiresAt() <= clock.millis()) return null;
        OAuth2Authorization result = codec.decode(cipher.decrypt(stored.payload()), clients);
        if (result == null) return null;
        // The row key must equal the hash of the decoded id, and the stamped expiry must equal the
        // row's column; otherwise the payload does not belong to this row and an exception is
        // thrown rather than returning it.
        if (!stored.key().equals(OidcStorageKeys.hash(result.getId()))
                || !Objects.equals(result.getAttribute(EXPIRY_ATTRIBUTE), stored.expiresAt())) {
            throw new IllegalStateException("OIDC authorization identity mismatch");
        }
        return OAuth2Authorization.from(result).attribute(VERSION_ATTRIBUTE, stored.version()).build();
    }

    private static String tokenHash(OAuth2Authorization.Token<? extends OAuth2Token> token) {
        return token == null ? null : OidcStorageKeys.hash(token.getToken().getTokenValue());
    }

    /**
     * Takes the latest expiry of the code, access and id tokens and adds five minutes; for
     * example, a code expiring in 5 minutes and an access token expiring in 60 give now plus 65
     * minutes, in epoch milliseconds. Refresh tokens are not part of the calculation.
     */
    private long retentionDeadline(OAuth2Authorization authorization) {
        Instant latest = null;
        for (OAuth2Authorization.Token<?> token : new OAuth2Authorization.Token<?>[] {
                authorization.getToken(OAuth2AuthorizationCode.class), authorization.getAccessToken(), authorization.getToken(OidcIdToken.class) }) {
            if (token == null) continue;
            Instant expiresAt = token.getToken().getExpiresAt();
            // A present token without an expiry would leave no bound on retention, so it is
            // refused.
            if (expiresAt == null) throw new IllegalArgumentException("Persistent OIDC tokens must have an expiry");
            if (latest == null || expiresAt.isAfter(latest)) latest = expiresAt;
        }
        if (latest != null) return latest.plus(EXPIRED_TOKEN_RETENTION).toEpochMilli();
        Long existing = authorization.getAttribute(EXPIRY_ATTRIBUTE);
        // Authorizations without tokens keep an earlier deadline, or get a fixed short lifetime.
        return existing == null ? clock.instant().plus(CONSENT_STATE_LIFETIME).toEpochMilli() : existing;
    }
}
