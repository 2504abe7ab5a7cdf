/*
 * Rejects reuse of an ID token by remembering each jti until the token's expiry plus clock skew.
 * checkNotReplayed is synchronized, so the lookup and the insert into the plain HashMap act as one
 * step across threads. It validates expiry and skew, refuses a live marker or an expired token,
 * makes room at capacity, and then records the marker. The package-private constructor lets the
 * clock and capacity be injected.
 */
package com.albenex.pss.manager.logic.authentication.impl;

import com.albenex.pss.manager.logic.authentication.OAuth2LoginException;
import com.albenex.pss.manager.logic.authentication.OAuth2ReplayService;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OAuth2ReplayServiceImpl implements OAuth2ReplayService {

    private static final Log LOG = Log.makeLog();
    private static final int MAX_REPLAY_MARKERS = 100_000;

    /**
     * Maps each jti to the instant after which its marker is stale.
     */
    private final Map<String, Instant> seenJti = new HashMap<>();
    private final Clock clock;
    private final int capacity;

    public OAuth2ReplayServiceImpl() {
        this(DateUtil.getClock(), MAX_REPLAY_MARKERS);
    }

    OAuth2ReplayServiceImpl(Clock clock, int capacity) {
        this.clock = clock;
        this.capacity = capacity;
    }

    @Override
    public synchronized void checkNotReplayed(IDTokenClaimsSet idTokenClaimsSet, int clockSkewSeconds) throws OAuth2LoginException {
        // no jti? without one we cannot build a replay marker, so there is
        // nothing to reject — only jti-backed tokens are replay-marked
        String jti = idTokenClaimsSet.getStringClaim("jti");
        if (StringUtil.isEmpty(jti)) {
            return;
        }
        // The jti marker is recorded once and rejected on any later use until
        // the token's expiry (plus the allowed clock skew) has passed.
        Date expiration = getExpiration(idTokenClaimsSet, clockSkewSeconds);
        // Example: exp 12:00:00 with skew 60 gives 12:01:00; a second use at 12:00:30 is rejected
        // as a replay, and any use after 12:01:00 is rejected as expired.
        Instant expirationDeadline = expiration.toInstant().plusSeconds(clockSkewSeconds);
        checkIfReplayedOrExpired(jti, expirationDeadline);
        // Runs before the put, so the map never holds more than capacity markers.
        removeExpiredThenEnsureStillUnderCapacity();
        seenJti.put(jti, expirationDeadline);
    }

    // no exp (or a negative skew): refuse replay processing, we don't know how
    // long to retain the marker.
    private static Date getExpiration(IDTokenClaimsSet idTokenClaimsSet, int clockSkewSeconds) throws OAuth2LoginException {
        Date expiration = idTokenClaimsSet.getExpirationTime();
        if (expiration == null || clockSkewSeconds < 0) {
            LOG.warn("ID_TOKEN_REPLAY_CHECK_FAILED(reason=invalid-expiry-or-skew)");
            throw new OAuth2LoginException("cannot determine id token replay retention");
        }
        return expiration;
    }

    // a marker still within its window means a replay — reject it. A stale
    // marker is dropped so that a new one can be stored
    private void checkIfReplayedOrExpired(String jti, Instant expiration) throws OAuth2LoginException {
        Instant now = clock.instant();
        Instant existingDeadline = seenJti.get(jti);
        // A deadline equal to now still counts as live, because isBefore is strict.
        if (existingDeadline != null && !existingDeadline.isBefore(now)) {
            LOG.warn("ID_TOKEN_REPLAY_DETECTED(jtiFp=%s)", OAuth2CorrelatorUtil.stateFingerprint(jti));
            throw new OAuth2LoginException("id token has already been used");
        }
        // an expired token is rejected without storing a marker
        if (expiration.isBefore(now)) {
            LOG.warn("ID_TOKEN_REPLAY_CHECK_FAILED(reason=expired-token)");
            throw new OAuth2LoginException("id token has expired");
        }
        // Reached only when the old marker is stale and the new deadline is still ahead; removing
        // it keeps the capacity check from counting it.
        if (existingDeadline != null) {
            seenJti.remove(jti);
        }
    }

    // drop expired markers whenever at capacity, then fail closed instead of
    // growing past it.
    private void removeExpiredThenEnsureStillUnderCapacity() throws OAuth2LoginException {
        // Stale markers are purged only once the map is full.
        if (seenJti.size() >= capacity) {
            seenJti.values().removeIf(expiry -> expiry.isBefore(clock.instant()));
        }
        // Still full after the purge means every marker is live, so the login fails rather than
        // going through unmarked.
        if (seenJti.size() >= capacity) {
            LOG.warn("ID_TOKEN_REPLAY_CACHE_FULL(capacity=%s)", capacity);
            throw new OAuth2LoginException("id token replay protection capacity exhausted");
        }
    }
}
