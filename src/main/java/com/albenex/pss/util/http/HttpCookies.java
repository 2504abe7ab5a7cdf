/*
 * Reads, writes and deletes servlet cookies, and turns the Set-Cookie headers of a JAX-RS Response
 * into Jetty HttpCookie objects keyed by cookie name. setOrUpdateCookie and deleteCookie both use
 * findCookie to reuse the cookie object the request carried, change it, and add it back to the
 * response. getCookies runs each header value through the shared Jetty parser, then reads the
 * SameSite attribute again with getCookieAttribute and rebuilds the cookie with that value.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.RFC6265SetCookieParser;

public class HttpCookies {
    private static final String SAME_SITE_COMMENT = "__SAME_SITE_";
    /**
     * Marker strings, one per SameSite value, which getCommentWithAttributes picks from.
     */
    public static final String SAME_SITE_NONE_COMMENT = "__SAME_SITE_NONE__";
    public static final String SAME_SITE_LAX_COMMENT = "__SAME_SITE_LAX__";
    public static final String SAME_SITE_STRICT_COMMENT = "__SAME_SITE_STRICT__";
    
    /**
     * One parser instance, shared by every getCookies call.
     */
    final static RFC6265SetCookieParser cookieParser = new RFC6265SetCookieParser();

    /**
     * Gets a cookie from the request.
     * <br>
     * Does not modify the cookie.
     *
     * @param name    the name of the cookie to retrieve
     * @return the cookie or null if the name was not found in the {@code request} cookies
     */
    public static Cookie findCookie(HttpServletRequest request, String name) {
        // The servlet request returns null rather than an empty array when it carries no cookies,
        // so this check keeps the loop from throwing.
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                // The name must match exactly, including case. The first match wins when the
                // request sends the same name twice. A null name matches nothing, so the method
                // returns null.
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /**
     * If a cookie with the key {@code cookieName} exists in the request it is updated with the given value.
     * <br>
     * If the cookie wasn't found then it's added to the response.
     */
    public static Cookie setOrUpdateCookie(HttpServletRequest request,
                                           HttpServletResponse response,
                                           String cookieName,
                                           String newValue,
                                           boolean secure,
                                           boolean httpOnly,
                                           HttpCookie.SameSite sameSite,
                                           Integer maxAge) {
        // A matching request cookie is changed in place and sent back, so the returned object is
        // the same one the request holds.
        Cookie cookie = findCookie(request, cookieName);
        if (cookie == null) {
            cookie = new Cookie(cookieName, newValue);
        } else {
            cookie.setValue(newValue);
        }

        // The path is always forced to "/", whatever the existing cookie had.
        cookie.setPath("/");
        cookie.setSecure(secure);

        // When httpOnly is false the flag is left as it was, which is false on a newly created
        // cookie.
        if (httpOnly) {
            cookie.setHttpOnly(httpOnly);
        }
        
        if (sameSite != null) {
            cookie.setAttribute("SameSite", sameSite.getAttributeValue());
        }

        // A null max age leaves the cookie as a browser session cookie
        if (maxAge != null){
            cookie.setMaxAge(maxAge);
        }
        response.addCookie(cookie);

        return cookie;
    }

    /**
     * Same as the full overload with a null max age, so the response sends no Max-Age.
     */
    public static Cookie setOrUpdateCookie(HttpServletRequest request,
                                    HttpServletResponse response,
                                    String cookieName,
                                    String newValue,
                                    boolean secure,
                                    boolean httpOnly,
                                    HttpCookie.SameSite sameSite) {
        return setOrUpdateCookie(request, response, cookieName, newValue, secure, httpOnly, sameSite, null);
    }
    

    /**
     * Deletes the cookie.
     */
    public static Cookie deleteCookie(HttpServletRequest request, HttpServletResponse response, String cookieName) {
        Cookie cookie = findCookie(request, cookieName);
        // Only a cookie the request actually sent can be deleted. Otherwise nothing is added to
        // the response and null is returned.
        if (cookie != null) {
            // Delete the cookie by setting max age to 0 and clearing its value
            cookie.setMaxAge(0);
            cookie.setValue(null);
            cookie.setPath("/");
            response.addCookie(cookie);
        }
        return cookie;
    }
    
    
    public static Map<String, HttpCookie> getCookies(Response response) {
        // A response with no Set-Cookie header gives null here and returns an immutable empty map.
        List<Object> cookieValues = response.getHeaders().get("Set-Cookie");
        if (cookieValues == null) {
            return Collections.emptyMap();
        }

        // When two headers set the same name, the later one overwrites the earlier one in this
        // map.
        Map<String, HttpCookie> cookies = new HashMap<>();
        for (Object o : cookieValues) {
            // Header values are parsed from their string form
            HttpCookie newCookie = cookieParser.parse(o.toString());
            if (newCookie == null) {
                continue;
            }
            // The raw header text is scanned a second time, with the attribute name matched
            // ignoring case, to get the SameSite value.
            String siteAttribute = getCookieAttribute("samesite", o.toString());
            if (siteAttribute != null) {
                HttpCookie.SameSite sameSite;
                // All defined SameSite options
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
            cookies.put(newCookie.getName(), newCookie);
        }
        return cookies;
    }

    /**
     * @param attributeName a cookie attribute name, compared ignoring case
     * @param setCookieHeaderValue a Set-Cookie header value
     * @return The value of the first cookie attribute key that was specified in the header param, or null if no
     * key match was found
     */
    public static String getCookieAttribute(String attributeName, String setCookieHeaderValue) {
        // Splitting on ';' makes the cookie's own name=value pair the first token. For example,
        // "id=abc; Path=/; SameSite=Lax" with "samesite" gives the tokens "id=abc", " Path=/" and
        // " SameSite=Lax" and returns "Lax".
        StringTokenizer tokenizer = new StringTokenizer(setCookieHeaderValue, ";");

        while (tokenizer.hasMoreTokens()) {
            String pair = tokenizer.nextToken();
            String name;
            String value;
            // Only the first '=' splits the pair, so a value that itself contains '=' is kept
            // whole.
            int index = pair.indexOf('=');
            if (index != -1) {
                name = pair.substring(0, index).trim();
                value = pair.substring(index + 1).trim();
            } else {
                // A flag attribute such as Secure returns null when it matches, which the caller
                // cannot tell apart from a missing attribute.
                name = pair.trim();
                value = null;
            }
            if (StringUtil.areEqualIgnoringCase(attributeName, name)) {
                return value;
            }
        }
        return null;
    }
    
    /**
     * Maps a SameSite value to its marker constant. A null value gives null and an unknown enum
     * constant throws.
     */
    private static String getCommentWithAttributes(HttpCookie.SameSite sameSite) {
        if (sameSite == null) {
            return null;
        }
        
        StringBuilder builder = new StringBuilder();
        switch (sameSite) {
            case LAX:
                builder.append(HttpCookies.SAME_SITE_LAX_COMMENT);
                break;
            case STRICT:
                builder.append(HttpCookies.SAME_SITE_STRICT_COMMENT);
                break;
            case NONE:
                builder.append(HttpCookies.SAME_SITE_NONE_COMMENT);
                break;
            default:
                throw new IllegalArgumentException(sameSite.toString());
        }

        return builder.toString();
    }
}
