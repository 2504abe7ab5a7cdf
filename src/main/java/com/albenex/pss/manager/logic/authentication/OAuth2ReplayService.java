package com.albenex.pss.manager.logic.authentication;

import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;

/**
 * Detects replay of an otherwise valid ID-token.
 */
public interface OAuth2ReplayService {

    /**
     * Verify that the given ID-token claims have not been accepted before.
     *
     * @param claims The ID-token claims.
     * @param maxAgeSeconds Maximum accepted age in seconds.
     * @throws OAuth2LoginException If the token has already been accepted (replayed).
     */
    void checkNotReplayed(IDTokenClaimsSet claims, int maxAgeSeconds) throws OAuth2LoginException;
}
