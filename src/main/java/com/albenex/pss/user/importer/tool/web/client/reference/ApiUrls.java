/*
 * Central table of server API paths, held as private constants and exposed only through static
 * getters. Every path is relative, starts with '/', and has no scheme or host, so a base address
 * has to be joined on before a request is made.
 */
package com.albenex.pss.user.importer.tool.web.client.reference;

/**
 * Definition of the PSS API URLs.
 */
public final class ApiUrls {

    private static final String INIT_PUBLIC_SESSION_URL = "/api/account/init-public-session";
    private static final String PASSWORD_AUTH_URL = "/api/account/login";
    private static final String PUBLIC_STATUS_URL = "/api/server/public-status";
    private static final String DIGEST_AUTH_URL = "/api/account/auth";
    private static final String USER_LIST_URL = "/api/users";
    private static final String ROLE_LIST_URL = "/api/roles";
    private static final String AVAILABLE_PERMISSIONS_URL = "/api/roles/permissions";
    private static final String AUDIT_LOG_URL = "/api/auditlogs";

    public static String getInitPublicSessionUrl() {
        return INIT_PUBLIC_SESSION_URL;
    }

    public static String getPasswordAuthUrl() {
        return PASSWORD_AUTH_URL;
    }

    public static String getPublicStatusUrl() {
        return PUBLIC_STATUS_URL;
    }

    public static String getDigestAuthUrl() {
        return DIGEST_AUTH_URL;
    }

    /**
     * Appends the id as one more path segment to the list path, for example id 42 gives
     * /api/users/42.
     */
    public static String getUserUrl(final long id) {
        return USER_LIST_URL + "/" + id;
    }

    public static String getUserListUrl() {
        return USER_LIST_URL;
    }

    public static String getRoleListUrl() {
        return ROLE_LIST_URL;
    }

    public static String getAvailablePermissionsUrl() {
        return AVAILABLE_PERMISSIONS_URL;
    }

    public static String getAuditLogUrl() {
        return AUDIT_LOG_URL;
    }
}
