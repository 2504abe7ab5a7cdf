package com.albenex.pss.manager.logic.authentication;

import com.nimbusds.jwt.JWT;

/**
 * The identity provider's ID token of a user logged in with OAuth2/OIDC, kept with the visit for
 * signing the user out at the provider.
 */
public class OAuth2UserToken {

    public final JWT idToken;

    public OAuth2UserToken(JWT idToken) {
        this.idToken = idToken;
    }
}
