package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Turns any other exception escaping a resource into a bare 500 (503 when a file space is
 * unavailable), logging it with its stack trace; nothing of the exception is sent to the client.
 */
@Provider
public class PssFallbackExceptionMapper implements ExceptionMapper<Throwable> {
    private static final Log LOG = Log.makeLog();

    @Override
    public Response toResponse(Throwable exception) {
        if (exception instanceof WebApplicationException wae && wae.getResponse() != null) {
            return wae.getResponse();
        }
        if (exception instanceof FileStoreUnavailableException) {
            LOG.warn("Web API request failed, file store unavailable: %s", exception.getMessage());
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
        LOG.error(exception, "Web API request failed");
        return Response.serverError().build();
    }
}
