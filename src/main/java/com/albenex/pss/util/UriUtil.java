package com.albenex.pss.util;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI helpers.
 */
public class UriUtil {

    public static int getDefaultHttpPort(boolean ssl) {
        return ssl ? 443 : 80;
    }

    /** True for an absolute http or https URL with a host and without query or fragment. */
    public static boolean isBaseUrlValid(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The base URI "http(s)://host:port" (the port left out when it is the default); null if the
     * host is missing.
     */
    public static String toUri(String host, Boolean ssl, Integer port) {
        if (host == null || host.isEmpty()) {
            return null;
        }
        boolean secure = ssl != null && ssl;
        StringBuilder sb = new StringBuilder(secure ? "https://" : "http://");
        sb.append(host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host);
        if (port != null && port > 0 && port != getDefaultHttpPort(secure)) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }
}
