/*
 * Adds the security headers from HttpHeaderOptions to each JAX-RS response. The Logic comes from a
 * servlet context attribute, and the options are built once, lazily, and registered as a server
 * listener so later configuration changes reach them.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.HttpHeaderOptions;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

/**
 * Adds the configured security headers (see {@link HttpHeaderOptions}) to every web API response.
 */
@Provider
public class ResponseHttpHeadersResponseFilter implements ContainerResponseFilter {

    @Context
    ServletContext servletContext;

    private volatile HttpHeaderOptions options;

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        // When no servlet context was injected or it holds no Logic, the response is passed on
        // without added headers.
        Logic logic = servletContext == null ? null : (Logic) servletContext.getAttribute(PssResource.LOGIC_INIT_PARAM);
        if (logic == null) {
            return;
        }
        getOptions(logic).addJaxRsResponseHeaders(responseContext);
    }

    /** Made on first use; it follows configuration changes as a server listener. */
    private HttpHeaderOptions getOptions(Logic logic) {
        // Double-checked locking on the volatile field: the fast path reads it once without a
        // lock, and the second check inside the lock keeps two concurrent first requests from
        // creating and registering two listeners.
        HttpHeaderOptions result = options;
        if (result == null) {
            synchronized (this) {
                if (options == null) {
                    options = new HttpHeaderOptions(logic);
                    logic.addServerListener(options);
                }
                result = options;
            }
        }
        return result;
    }
}
