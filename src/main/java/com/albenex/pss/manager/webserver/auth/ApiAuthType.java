package com.albenex.pss.manager.webserver.auth;

/**
 * The kind of authentication a web API endpoint needs, as set on {@link PssPermissionRequired}.
 */
public enum ApiAuthType {
    /** A logged-in visit (web session or API key) holding the listed permissions. */
    WEB,
    /** A logged-in visit whose login came from the login endpoints. */
    LOGIN,
    /** Developer pages: a logged-in visit, and the developer pages enabled on the server. */
    DEV_PAGE,
    /** A device or external agent authenticated by API key. */
    DEVICE,
    /** A device or external agent authenticated by API key over HTTP digest. */
    DEVICE_DIGEST,
    /** Another node of the grid. */
    GRID,
    /** Initial pairing of a CC Vault device. */
    CCV_INITIAL,
    /** No authentication; the method checks what it needs itself. */
    NONE,
    /** No authentication, for calls from the web client. */
    NONE_WEB,
    /** No authentication, for calls from devices. */
    NONE_DEVICE,
    /** No authentication, for devices presenting a client certificate. */
    NONE_CERT_AUTH,
    /** Open to anyone. */
    PUBLIC,
    /** Open to anyone, for devices presenting a client certificate. */
    PUBLIC_CERT_AUTH;

    /** True for the types that need no logged-in visit. */
    public boolean isUnauthenticated() {
        return this == NONE || this == NONE_WEB || this == NONE_DEVICE || this == NONE_CERT_AUTH
            || this == PUBLIC || this == PUBLIC_CERT_AUTH;
    }
}
