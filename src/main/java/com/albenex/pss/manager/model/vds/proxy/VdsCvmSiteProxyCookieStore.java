package com.albenex.pss.manager.model.vds.proxy;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.net.HttpCookie;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cookies a site set for one central user's proxied visit, kept in the user's web session
 * per site and sent with each proxied request to that site.
 */
public class VdsCvmSiteProxyCookieStore implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String ATTRIBUTE_PREFIX = "vdsCvmSiteCookies.";

    /** The cookies by name. */
    public final Map<String, HttpCookie> cookies = new ConcurrentHashMap<>();

    /**
     * The store of the site in the request's web session; made when create is set, else null
     * when there is none (or no web session).
     */
    public static VdsCvmSiteProxyCookieStore getSiteCookieStore(HttpServletRequest request, long siteId, boolean create) {
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        String name = ATTRIBUTE_PREFIX + siteId;
        synchronized (session) {
            VdsCvmSiteProxyCookieStore store = (VdsCvmSiteProxyCookieStore) session.getAttribute(name);
            if (store == null && create) {
                store = new VdsCvmSiteProxyCookieStore();
                session.setAttribute(name, store);
            }
            return store;
        }
    }

    /**
     * The Cookie header value for the unexpired cookies; null when there are none.
     */
    public String toCookieHeader() {
        StringBuilder sb = new StringBuilder();
        cookies.values().removeIf(HttpCookie::hasExpired);
        for (HttpCookie c : cookies.values()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(c.getName()).append('=').append(c.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
