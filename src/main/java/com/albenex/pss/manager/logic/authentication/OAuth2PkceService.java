package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.OAuth2Settings;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;

import java.util.Map;

/**
 * Issues and resolves the per-login PKCE code_verifier, bound to an opaque <em>visitBinding</em> identifier.
 */
public interface OAuth2PkceService {

    /**
     * Generate a code_verifier bound to visitBinding and return the authorize-redirect parameters to add to the URL.
     *
     * @param settings     The realm's OAuth2 settings.
     * @param visitBinding Opaque identifier bound to the PSS visit.
     * @return The parameters to add to the authorize redirect.
     */
    Map<String, Object> populatePkceCodeChallenge(OAuth2Settings settings, String visitBinding);

    /**
     * Resolve and return the code_verifier bound to the given visitBinding.
     *
     * @throws OAuth2LoginException if no usable code_verifier is available for this login attempt.
     */
    CodeVerifier getCodeVerifier(OAuth2Settings settings, String visitBinding) throws OAuth2LoginException;
}
