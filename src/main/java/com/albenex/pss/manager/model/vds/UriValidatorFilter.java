/*
 * Each request passes through doFilter, which asks invalidReason about the raw request URI and
 * either answers 400 and stops the chain or passes the request on; requests that are not HTTP pass
 * unchecked. invalidReason runs its checks in a fixed order and returns the first reason found.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.util.Log;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Refuses (400) requests whose URI is not a well-formed URI or whose path could walk out of
 * where it points: dot segments, encoded slashes, backslashes, encoded dots or control
 * characters.
 */
public class UriValidatorFilter implements Filter {
    private static final Log LOG = Log.makeLog();

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (request instanceof HttpServletRequest req && response instanceof HttpServletResponse res) {
            String reason = invalidReason(req.getRequestURI());
            if (reason != null) {
                LOG.info("Rejected request URI %s: %s", req.getRequestURI(), reason);
                // Returning without calling the chain means no later filter or servlet sees the
                // refused request.
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid request URI");
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Why the raw request URI is refused; null when it is fine.
     */
    static String invalidReason(String rawUri) {
        if (rawUri == null || rawUri.isEmpty()) {
            return "empty";
        }
        for (int i = 0; i < rawUri.length(); i++) {
            char c = rawUri.charAt(i);
            // Covers every C0 control character, including NUL, tab, CR and LF, and also DEL.
            if (c < 0x20 || c == 0x7f) {
                return "control character";
            }
            if (c == '\\') {
                return "backslash";
            }
        }
        // Root locale keeps the lowercasing of percent escapes independent of the default locale,
        // so %2F and %2f both match.
        String lower = rawUri.toLowerCase(Locale.ROOT);
        // Encoded dots are refused outright, so an escaped form such as %2e%2e cannot get past the
        // plain dot segment check below.
        if (lower.contains("%2f") || lower.contains("%5c") || lower.contains("%2e") || lower.contains("%00")) {
            return "encoded separator";
        }
        try {
            new URI(rawUri);
        } catch (URISyntaxException e) {
            return "malformed";
        }
        // Limit -1 keeps trailing empty segments; for "/a/..;x/b" the segment "..;x" loses its
        // path parameter, leaving "..", which is refused.
        for (String segment : rawUri.split("/", -1)) {
            int semi = segment.indexOf(';');
            String s = semi >= 0 ? segment.substring(0, semi) : segment;
            if (s.equals(".") || s.equals("..")) {
                return "dot segment";
            }
        }
        return null;
    }
}
