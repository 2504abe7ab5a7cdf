package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.model.vds.PssSessionManager;

import jakarta.servlet.http.Cookie;

import org.eclipse.jetty.session.ManagedSession;

/**
 * Checks the session cookies of proxied requests against this server's sessions: a cookie is
 * only trusted while it names a live, valid session.
 */
public final class VdsCvmSiteCookieManager {

    private VdsCvmSiteCookieManager() {
    }

    public static boolean isSessionIdValid(PssSessionManager sessionManager, String sessionId) {
        if (sessionManager == null || sessionId == null) {
            return false;
        }
        // a cookie value may carry a node suffix ("id.node"); the session id is the part before it
        int dot = sessionId.indexOf('.');
        String id = dot > 0 ? sessionId.substring(0, dot) : sessionId;
        ManagedSession session = sessionManager.getManagedSessionById(id);
        return session != null && session.isValid();
    }

    public static boolean isSessionCookieValid(PssSessionManager sessionManager, Cookie cookie) {
        return cookie != null && isSessionIdValid(sessionManager, cookie.getValue());
    }
}
