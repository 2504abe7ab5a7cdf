package com.albenex.pss.manager.webserver.auth;

/**
 * How a web visit logged in. Only password-style logins (PSS, WIN_SSO, PASSTHROUGH) may change
 * the user's password.
 */
public enum LoginType {
    PSS,
    WIN_SSO,
    PASSTHROUGH,
    OAUTH2_SSO,
    CLIENT_CERT,
    API
}
