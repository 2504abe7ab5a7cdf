/*
 * Static, stateless cookie helpers for both sides of an exchange. The servlet methods read cookies
 * from an HttpServletRequest and write new, updated or expiring ones to the HttpServletResponse.
 * getCookies turns the Set-Cookie headers of a JAX-RS Response into Jetty HttpCookie objects keyed
 * by name, using getCookieAttribute to recover each SameSite value from the raw header.
 */
package com.albenex.pss.user.importer.tool.web.client.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.SetCookieParser;

/**
 * Utility class for managing cookies in a server/client API environment.
 */
public class HttpCookies {

    /**
     * Scans in order and returns the first cookie whose name matches exactly and case-sensitively,
     * or null when nothing matches or the request has no cookies.
     */
    public static Cookie findCookie(final HttpServletRequest request, final String name) {
        if (request.getCookies() != null) {
            for (final Cookie cookie : request.getCookies()) {
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public static Cookie setOrUpdateCookie(final HttpServletRequest request,
                                           final HttpServletResponse response,
                                           final String cookieName,
                                           final String newValue,
                                           final boolean secure,
                                           final boolean httpOnly,
                                           final boolean sameSite) {
        // A cookie already in the request is reused with its value replaced, otherwise a new one
        // is made; either way the response gets a Set-Cookie.
        Cookie cookie = findCookie(request, cookieName);
        if (cookie == null) {
            cookie = new Cookie(cookieName, newValue);
        } else {
            cookie.setValue(newValue);
        }
        cookie.setPath("/");

        cookie.setSecure(secure);
        // The httpOnly flag is applied only when true, and Strict SameSite is requested through a
        // marker in the cookie comment; false leaves the cookie as it is.
        if (httpOnly) {
            cookie.setHttpOnly(httpOnly);
        }
        if (sameSite) {
            cookie.setComment("__SAME_SITE_STRICT__");
        }
        response.addCookie(cookie);

        return cookie;
    }

    public static Cookie deleteCookie(final HttpServletRequest request,
                                      final HttpServletResponse response,
                                      final String cookieName) {
        Cookie cookie = findCookie(request, cookieName);
        // If the request lacks the cookie, nothing is written and null is returned. Max age 0 with
        // path / expires it, matching the path setOrUpdateCookie sets.
        if (cookie != null) {
            cookie.setMaxAge(0);
            cookie.setValue(null);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        return cookie;
    }

    public static Map<String, HttpCookie> getCookies(final Response response) {
        // With no Set-Cookie header an immutable empty map is returned.
        final List<Object> cookieValues = response.getHeaders().get("Set-Cookie");
        if (cookieValues == null) {
            return Collections.emptyMap();
        }

        final Map<String, HttpCookie> cookies = new HashMap<>();
        for (final Object o : cookieValues) {
            HttpCookie newCookie = SetCookieParser.newInstance().parse(o.toString());
            // A header the parser rejects gives null and is skipped.
            if (newCookie == null) {
                continue;
            }

            // SameSite is reread from the raw header and rebuilt onto the parsed cookie; any value
            // other than lax or strict becomes NONE.
            final String siteAttribute = getCookieAttribute("samesite", o.toString());
            if (siteAttribute != null) {
                final HttpCookie.SameSite sameSite;
                switch (siteAttribute.toLowerCase()) {
                    case "lax":
                        sameSite = HttpCookie.SameSite.LAX;
                        break;

                    case "strict":
                        sameSite = HttpCookie.SameSite.STRICT;
                        break;

                    case "none":
                    default:
                        sameSite = HttpCookie.SameSite.NONE;
                        break;
                }
                newCookie = HttpCookie.build(newCookie).sameSite(sameSite).build();
            }

            // When a cookie name repeats across headers, the later one wins.
            cookies.put(newCookie.getName(), newCookie);
        }
        return cookies;
    }

    public static String getCookieAttribute(final String attributeName, final String header) {
        final StringTokenizer tokenizer = new StringTokenizer(header, ";");
        while (tokenizer.hasMoreTokens()) {
            final String pair = tokenizer.nextToken();
            final String name;
            final String value;

            // Splits at the first '=', so 'a=b=c' gives 'b=c'. A flag such as Secure yields null,
            // the same as an absent attribute. For example, 'sid=abc; Path=/; SameSite=Lax' with
            // 'samesite' gives 'Lax'.
            final int index = pair.indexOf('=');
            if (index != -1) {
                name = pair.substring(0, index).trim();
                value = pair.substring(index + 1).trim();
            } else {
                name = pair.trim();
                value = null;
            }

            if (StringsUtil.areEqualIgnoringCase(attributeName, name)) {
                return value;
            }
        }
        return null;
    }
}
