package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.OAuth2Settings;
import com.nimbusds.openid.connect.sdk.Nonce;

import java.util.Map;

/**
 * Issues and resolves the per-login OIDC nonce, bound to an opaque <em>visitBinding</em> identifier.
 */
public interface OAuth2NonceService {

    /**
     * Issue a nonce bound to visitBinding and return the authorize-redirect parameters to add to the URL.
     *
     * @param settings     The realm's OAuth2 settings.
     * @param realmId      The realm id.
     * @param visitBinding Opaque identifier bound to the PSS visit.
     * @return The parameters to add to the authorize redirect.
     */
    Map<String, Object> populateNonce(OAuth2Settings settings, String realmId, String visitBinding);

    /**
     * Resolve and return the nonce bound to the given visitBinding.
     *
     * @return The nonce to validate the token against.
     */
    Nonce getNonce(OAuth2Settings settings, String realmId, String visitBinding) throws OAuth2LoginException;
}
