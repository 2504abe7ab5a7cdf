package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/**
 * The exception mapper set on the CXF bus of the web API, for failures outside the resource
 * methods (provider and interceptor errors): the response of a WebApplicationException is kept,
 * anything else becomes a bare 500.
 */
public class PssGeneralExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Log LOG = Log.makeLog();

    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof WebApplicationException wae && wae.getResponse() != null) {
            return wae.getResponse();
        }
        LOG.error(exception, "Web API failure");
        return Response.serverError().build();
    }
}
