/*
 * Turns any WebApplicationException a resource throws into the response it already carries, or a
 * bare 500 when it carries none, and logs a warning for server errors.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Sends the response a resource's WebApplicationException (or PssWebApplicationException)
 * carries, logging server errors.
 */
@Provider
public class PssWebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {
    private static final Log LOG = Log.makeLog();

    @Override
    public Response toResponse(WebApplicationException exception) {
        Response response = exception.getResponse();
        if (response == null) {
            return Response.serverError().build();
        }
        // Client errors, such as the default 400 of PssWebApplicationException, pass through
        // without logging; only statuses of 500 and up are logged.
        if (response.getStatus() >= 500) {
            LOG.warn("Web API request failed with %s: %s", response.getStatus(), exception.getMessage());
        }
        return response;
    }
}
