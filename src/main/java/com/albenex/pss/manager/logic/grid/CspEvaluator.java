package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Checks grid worker addresses against the grid core's Content Security Policy: a worker's media
 * or download address is usable by the web client only if the policy lets the page fetch from it,
 * that is if both media-src and connect-src (each falling back to default-src) allow it. A
 * directive that is absent (with no default-src) allows everything. Source expressions follow the
 * CSP rules: 'self' (the core's public address), '*', scheme sources ("https:"), and host sources
 * with optional scheme, "*." host wildcard, port (or "*") and path; other keywords are ignored.
 *
 * The reason of a CspEvaluationException ("Invalid" or "PublicAddress") is appended to a message
 * key by the callers.
 */
public class CspEvaluator {

    static final String[] CHECKED_DIRECTIVES = { "media-src", "connect-src" };

    private final Map<String, List<String>> directives = new HashMap<>();
    private final URI self;

    public CspEvaluator(String csp, String publicAddress) throws CspEvaluationException {
        if (StringUtil.isEmpty(csp)) {
            throw new CspEvaluationException("Invalid", "Empty policy");
        }
        try {
            self = StringUtil.isEmpty(publicAddress) ? null : new URI(publicAddress.trim());
        } catch (URISyntaxException e) {
            throw new CspEvaluationException("PublicAddress", "Bad public address " + publicAddress);
        }
        for (String part : csp.split(";")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens.length == 0 || tokens[0].isEmpty()) {
                continue;
            }
            String name = tokens[0].toLowerCase(Locale.ROOT);
            if (!name.matches("[a-z0-9-]+")) {
                throw new CspEvaluationException("Invalid", "Bad directive name " + tokens[0]);
            }
            List<String> sources = new ArrayList<>();
            for (int i = 1; i < tokens.length; i++) {
                sources.add(tokens[i]);
            }
            // The first occurrence of a directive wins.
            directives.putIfAbsent(name, sources);
        }
    }

    /** True if the policy lets the web client fetch media and data from the address. */
    public boolean matches(String address) {
        if (StringUtil.isEmpty(address)) {
            return false;
        }
        URI uri;
        try {
            uri = new URI(address.trim());
        } catch (URISyntaxException e) {
            return false;
        }
        if (uri.getScheme() == null || uri.getHost() == null) {
            return false;
        }
        for (String directive : CHECKED_DIRECTIVES) {
            List<String> sources = directives.containsKey(directive) ? directives.get(directive) : directives.get("default-src");
            if (sources != null && !allows(sources, uri)) {
                return false;
            }
        }
        return true;
    }

    private boolean allows(List<String> sources, URI uri) {
        for (String source : sources) {
            if (matchesSource(source, uri)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesSource(String source, URI uri) {
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String s = source.toLowerCase(Locale.ROOT);
        if (s.equals("'self'")) {
            return self != null && self.getScheme() != null && self.getHost() != null
                    && schemeCompatible(self.getScheme().toLowerCase(Locale.ROOT), scheme)
                    && self.getHost().equalsIgnoreCase(uri.getHost())
                    && effectivePort(self) == effectivePort(uri);
        }
        if (s.startsWith("'")) {
            // 'none', 'unsafe-inline', nonces and hashes allow no address.
            return false;
        }
        if (s.equals("*")) {
            return scheme.equals("http") || scheme.equals("https") || scheme.equals("ws") || scheme.equals("wss");
        }
        if (s.matches("[a-z][a-z0-9+.-]*:")) {
            return schemeCompatible(s.substring(0, s.length() - 1), scheme);
        }
        // Host source: [scheme://]host[:port][/path]
        String rest = source;
        String sourceScheme = null;
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd > 0) {
            sourceScheme = rest.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
            rest = rest.substring(schemeEnd + 3);
        }
        String path = null;
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            path = rest.substring(slash);
            rest = rest.substring(0, slash);
        }
        rest = rest.toLowerCase(Locale.ROOT);
        String host = rest;
        String port = null;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            host = rest.substring(0, colon);
            port = rest.substring(colon + 1);
        }
        if (sourceScheme != null ? !schemeCompatible(sourceScheme, scheme) : !(scheme.equals("http") || scheme.equals("https")
                || (self != null && self.getScheme() != null && schemeCompatible(self.getScheme().toLowerCase(Locale.ROOT), scheme)))) {
            return false;
        }
        String uriHost = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.startsWith("*.")) {
            if (!uriHost.endsWith(host.substring(1))) {
                return false;
            }
        } else if (!host.equals(uriHost)) {
            return false;
        }
        if (port == null) {
            if (effectivePort(uri) != defaultPort(scheme)) {
                return false;
            }
        } else if (!port.equals("*")) {
            try {
                if (Integer.parseInt(port) != effectivePort(uri)) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (path != null && !path.equals("/")) {
            String uriPath = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
            return path.endsWith("/") ? uriPath.startsWith(path) : uriPath.equals(path);
        }
        return true;
    }

    /** A source scheme also allows its secure upgrade (http: allows https:, ws: allows wss:). */
    private static boolean schemeCompatible(String sourceScheme, String scheme) {
        return sourceScheme.equals(scheme)
                || (sourceScheme.equals("http") && scheme.equals("https"))
                || (sourceScheme.equals("ws") && scheme.equals("wss"));
    }

    private static int effectivePort(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort() : defaultPort(uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT));
    }

    private static int defaultPort(String scheme) {
        return switch (scheme) {
            case "https", "wss" -> 443;
            case "http", "ws" -> 80;
            default -> -1;
        };
    }

    /** The policy or the public address could not be read; reason names which. */
    public static class CspEvaluationException extends Exception {
        private static final long serialVersionUID = 1L;

        public final String reason;

        public CspEvaluationException(String reason, String message) {
            super(message);
            this.reason = reason;
        }
    }
}
