/*
 * Handles PKCE for the authorization-code flow when the settings enable it.
 * populatePkceCodeChallenge caches a new code verifier under the login correlator and returns the
 * state, the S256 challenge and the method as template variables. getCodeVerifier later redeems
 * that verifier once. With PKCE disabled the two methods return an empty map and null, and neither
 * touches the cache.
 */
package com.albenex.pss.manager.logic.authentication.impl;

import com.albenex.pss.manager.logic.authentication.OAuth2LoginException;
import com.albenex.pss.manager.logic.authentication.OAuth2PkceService;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.nimbusds.oauth2.sdk.pkce.CodeChallenge;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.util.HashMap;
import java.util.Map;

public class OAuth2PkceServiceImpl implements OAuth2PkceService {

    private static final Log LOG = Log.makeLog();

    private final Cache<String, CodeVerifier> codeVerifierCache;

    public OAuth2PkceServiceImpl() {
        // Uses the same expire-after-write TTL and maximum size as the nonce cache.
        codeVerifierCache = CacheBuilder.newBuilder()
                .expireAfterWrite(OAuth2CorrelatorUtil.CORRELATOR_TTL)
                .maximumSize(OAuth2CorrelatorUtil.CORRELATOR_CACHE_MAX_SIZE)
                .build();
    }

    @Override
    public CodeVerifier getCodeVerifier(OAuth2Settings oauthSettings, String oauthState) throws OAuth2LoginException {
        OAuth2CorrelatorUtil.requireSettings(oauthSettings, "retrieving PKCE code verifier", LOG);
        if (oauthSettings.pkceEnabled) {
            // No ownership predicate is passed, so the state alone selects the verifier, which is
            // removed on success.
            return OAuth2CorrelatorUtil.requireCached(codeVerifierCache, oauthState, "PKCE_VERIFIER", "PKCE state", LOG);
        }
        // The state is not checked on this path.
        return null;
    }

    @Override
    public Map<String, Object> populatePkceCodeChallenge(OAuth2Settings oauthSettings, String correlator) {
        OAuth2CorrelatorUtil.requireSettings(oauthSettings, "populating PKCE code challenge", LOG);
        if (oauthSettings.pkceEnabled) {
            // S256 makes the challenge the base64url SHA-256 of the verifier; only the challenge
            // is returned, while the verifier stays cached for the token request.
            CodeVerifier codeVerifier = new CodeVerifier();
            CodeChallenge codeChallenge = CodeChallenge.compute(CodeChallengeMethod.S256, codeVerifier);
            // Overwrites any verifier already cached for this correlator.
            codeVerifierCache.put(correlator, codeVerifier);
            LOG.info("PKCE_CHALLENGE_CREATED(stateFp=%s, method=%s)",
                    OAuth2CorrelatorUtil.stateFingerprint(correlator), CodeChallengeMethod.S256.getValue());
            Map<String, Object> oauthSettingsVariables = new HashMap<>();
            oauthSettingsVariables.put("oauth2PkceState", correlator);
            oauthSettingsVariables.put("oauth2CodeChallenge", codeChallenge.getValue());
            oauthSettingsVariables.put("oauth2CodeChallengeMethod", CodeChallengeMethod.S256.getValue());
            return oauthSettingsVariables;
        } else {
            return Map.of();
        }
    }

    Cache<String, CodeVerifier> getCodeVerifierCache() {
        return codeVerifierCache;
    }

}
