/*
 * Lists the two ways a configured client may authenticate: with no secret, or with an HTTP Basic
 * client secret.
 */
package com.albenex.pss.oidc.configuration;

public enum OidcClientAuthenticationMethod {
    NONE,
    CLIENT_SECRET_BASIC
}
