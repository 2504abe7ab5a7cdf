package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.customizer.AttachAddressPurposeCustomizer;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Web helpers: the address functions of the listen address a request came in on (attached by
 * {@link AttachAddressPurposeCustomizer}), and refusing requests that came in on an address not
 * meant for them.
 */
public final class PssWebUtil {
    private static final Log LOG = Log.makeLog();

    private PssWebUtil() {
    }

    /**
     * The functions of the request's listen address; empty when none were attached.
     */
    @SuppressWarnings("unchecked")
    public static Set<WebServerConfig.AddressFunction> getAllowedFunctions(ServletRequest request) {
        Object attr = request == null ? null : request.getAttribute(AttachAddressPurposeCustomizer.CONNECTOR_PURPOSE_HEADER_NAME);
        if (attr instanceof Set<?> set) {
            return Collections.unmodifiableSet((Set<WebServerConfig.AddressFunction>) set);
        }
        return Collections.emptySet();
    }

    /**
     * Answers 404 and returns true when the request's listen address has none of the given
     * functions; false (nothing sent) when it has one.
     */
    public static boolean rejectRequestIfWrongFunction(HttpServletRequest request, HttpServletResponse response,
            WebServerConfig.AddressFunction... functions) {
        Set<WebServerConfig.AddressFunction> allowed = getAllowedFunctions(request);
        if (functions != null) {
            for (WebServerConfig.AddressFunction f : functions) {
                if (allowed.contains(f)) {
                    return false;
                }
            }
        }
        LOG.info("Refused %s %s: listen address functions %s, needs one of %s", request.getMethod(),
                request.getRequestURI(), allowed, functions == null ? EnumSet.noneOf(WebServerConfig.AddressFunction.class) : java.util.Arrays.asList(functions));
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return true;
    }
}
