/*
 * Shared plumbing for one-time OAuth2 login correlators: the nonce and PKCE services size and
 * expire their caches with the constants here, null-check settings with requireSettings, and
 * redeem entries through requireCached, which removes an entry as it returns it so each can be
 * used once. stateFingerprint lets every log event carry a short hash of a correlator or jti
 * instead of the value itself.
 */
package com.albenex.pss.manager.logic.authentication.impl;

import com.albenex.pss.manager.logic.authentication.OAuth2LoginException;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.function.Predicate;

final class OAuth2CorrelatorUtil {

    /**
     * Applied as expire-after-write by the nonce and PKCE caches, so a callback arriving more than
     * ten minutes after its challenge finds no entry.
     */
    static final Duration CORRELATOR_TTL = Duration.ofMinutes(10);
    // Upper bound on the number of cached login correlators.
    static final long CORRELATOR_CACHE_MAX_SIZE = 100_000;

    private OAuth2CorrelatorUtil() {
        // internal-use class, shouldn't be instantiated.
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and keeps the first 4 digest bytes as 8 lowercase hex
     * characters, enough to relate log lines for one state without exposing it; null or blank
     * input returns the fixed marker "missing" without hashing.
     */
    static String stateFingerprint(String correlator) {
        if (correlator == null || correlator.isBlank()) {
            return "missing";
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(correlator.getBytes(StandardCharsets.UTF_8));
            StringBuilder fingerprint = new StringBuilder(8);
            for (int i = 0; i < 4; i++) {
                // A negative byte still yields two digits because the formatter uses its unsigned
                // value, e.g. byte -1 gives "ff".
                fingerprint.append(String.format("%02x", digest[i]));
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            return "sha256-unavailable";
        }
    }

    /**
     * The action text only completes the message, e.g. "OAuth2Settings cannot be null when
     * populating nonce"; the message is logged before the throw.
     */
    static void requireSettings(OAuth2Settings oauthSettings, String action, Log log) {
        if (oauthSettings == null) {
            String errorMessage = "OAuth2Settings cannot be null when " + action;
            log.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * The predicate accepts every value, so the only checks left are presence, expiry and single
     * use.
     */
    static <V> V requireCached(Cache<String, V> cache, String correlator, String logEventPrefix, String resourceName, Log log)
            throws OAuth2LoginException {
        return requireCached(cache, correlator, value -> true, logEventPrefix, resourceName, log);
    }

    /**
     * Each failure logs a warning built from logEventPrefix, such as NONCE_MISSING or
     * PKCE_VERIFIER_REJECTED, and throws OAuth2LoginException. The checks run in this order: blank
     * correlator, cache miss or expiry, the ownership predicate, then the conditional removal.
     */
    static <V> V requireCached(
            Cache<String, V> cache,
            String correlator,
            Predicate<V> ownedByCaller,
            String logEventPrefix,
            String resourceName,
            Log log
    ) throws OAuth2LoginException {
        String fp = stateFingerprint(correlator);
        if (correlator == null || correlator.isBlank()) {
            log.warn("%s_MISSING(stateFp=%s, reason=missing-state)", logEventPrefix, fp);
            throw new OAuth2LoginException(resourceName + " is missing");
        } else {
            V value = cache.getIfPresent(correlator);
            if (value == null) {
                log.warn("%s_MISSING(stateFp=%s, reason=cache-miss-or-expired)", logEventPrefix, fp);
                throw new OAuth2LoginException(resourceName + " not found or expired");
            }
            // On an ownership failure the entry stays cached, so the caller it was issued to can
            // still redeem it before expiry.
            if (!ownedByCaller.test(value)) {
                log.warn("%s_REJECTED(stateFp=%s, reason=not-owned-by-caller)", logEventPrefix, fp);
                throw new OAuth2LoginException(resourceName + " was not issued to this session");
            }
            // remove(key, value) is atomic: only the caller that observes the exact
            // same entry still cached for that state gets to consume it, so an entry
            // that expires (or is replaced by another value) between getIfPresent()
            // and remove() is rejected instead of being silently removed/consumed.
            if (!cache.asMap().remove(correlator, value)) {
                log.warn("%s_MISSING(stateFp=%s, reason=already-redeemed-or-expired)", logEventPrefix, fp);
                throw new OAuth2LoginException(resourceName + " not found or expired");
            }
            log.info("%s_RETRIEVED(stateFp=%s)", logEventPrefix, fp);
            return value;
        }
    }

}
