package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * A web API error that the client shows to the user: the response (400 unless another status is
 * given) carries an {@link ErrorAdto} with a UI string key and its arguments, which the client
 * translates.
 */
public class PssWebApplicationException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    private final ErrorAdto error;

    public PssWebApplicationException(String errorKey, Object... errorArgs) {
        this(Response.Status.BAD_REQUEST, null, errorKey, errorArgs);
    }

    public PssWebApplicationException(Response.Status status, String errorKey, Object... errorArgs) {
        this(status, null, errorKey, errorArgs);
    }

    public PssWebApplicationException(ErrorAdto.Code code, String errorKey, Object... errorArgs) {
        this(Response.Status.BAD_REQUEST, code, errorKey, errorArgs);
    }

    public PssWebApplicationException(Response response) {
        super(response);
        this.error = null;
    }

    private PssWebApplicationException(Response.Status status, ErrorAdto.Code code, String errorKey, Object[] errorArgs) {
        this(status, new ErrorAdto(code, errorKey, errorArgs == null || errorArgs.length == 0 ? null : StringUtil.stringizeArray(errorArgs)));
    }

    private PssWebApplicationException(Response.Status status, ErrorAdto error) {
        super(error.getDetailMessage(), Response.status(status).entity(error).type(MediaType.APPLICATION_JSON_TYPE).build());
        this.error = error;
    }

    /** The error sent to the client; null when built from a ready response. */
    public ErrorAdto getError() {
        return error;
    }

    public String getErrorKey() {
        return error == null ? null : error.errorKey;
    }

    /** The feed a client asked for no longer exists (it timed out or was never made). */
    public static PssWebApplicationException newFeedExpired(String feedId) {
        return new PssWebApplicationException(Response.Status.NOT_FOUND, "errorFeedExpired", feedId);
    }
}
