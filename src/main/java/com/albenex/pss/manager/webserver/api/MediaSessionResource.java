package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.NetworkHelper;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.OPTIONS;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Controller;

/**
 * Sets up the media session cookie on this server for a client whose API session is elsewhere or
 * on another origin. An API response carries a cookie setup directive ("server;token", see
 * {@link MediaSource#getCookieSetupDirective}); the client sends the token here, with credentials,
 * and gets the media cookie of that source for this server's domain. The token is valid once
 * cached (30 seconds) and is the only authentication.
 */
@Controller
@Path("/media-session")
@Hidden
public class MediaSessionResource extends PssRootResource {

    @POST
    @Path("cookie")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public Response setupCookie(@QueryParam("token") String token) {
        MediaSource source = token == null ? null : MediaSource.fromCookieSetupToken(token);
        if (source == null) {
            throw notFound("Unknown or expired media cookie token");
        }
        String origin = getHttpRequest().getHeader("Origin");
        Response.ResponseBuilder response = Response.noContent()
                .header("Set-Cookie", source.getMediaSessionCookieValue(origin != null, useSecureCookies()));
        return withCors(response, origin).build();
    }

    @OPTIONS
    @Path("cookie")
    @PssPermissionRequired(type = ApiAuthType.PUBLIC)
    public Response setupCookiePreflight() {
        return withCors(Response.noContent(), getHttpRequest().getHeader("Origin")).build();
    }

    private Response.ResponseBuilder withCors(Response.ResponseBuilder response, String origin) {
        if (origin != null) {
            response.header("Access-Control-Allow-Origin", origin).header("Access-Control-Allow-Credentials", "true");
            String requestHeaders = NetworkHelper.validateHeader(getHttpRequest().getHeader("Access-Control-Request-Headers"));
            if (requestHeaders != null) {
                response.header("Access-Control-Allow-Headers", requestHeaders);
            }
        }
        return response;
    }
}
