/*
 * Exposes OIDC client, scope and permission administration under /oidc, delegating every operation
 * to OidcAdministrationLogic, which is looked up from the dependency resolver on each call. Every
 * operation goes through callAdministration, which marks the response no-store and maps the
 * logic's validation, conflict and not-found exceptions to bad-request, conflict and not-found
 * responses. Write operations pass the current audit session. Client create, update and secret
 * rotation return a registration object wrapped in a response with cache-disabling headers. Reads
 * rely on the class-level OIDC_ADMIN_VIEW permission, while writes also require OIDC_ADMIN_EDIT.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.oidc.OidcAdministrationLogic;
import com.albenex.pss.manager.logic.authentication.oidc.OidcConfigurationConflictException;
import com.albenex.pss.manager.logic.authentication.oidc.OidcConfigurationNotFoundException;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.OidcClientAdto;
import com.albenex.pss.manager.webserver.api.dto.OidcClientRegistrationAdto;
import com.albenex.pss.manager.webserver.api.dto.OidcScopeAdto;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.oidc.configuration.OidcConfigurationValidationException;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.stereotype.Controller;

@Controller
@IncludeInOpenApi
@Path("/oidc")
@Tag(name = "OIDC administration")
@PssPermissionRequired(PssPermission.OIDC_ADMIN_VIEW)
public class OidcAdministrationResource extends PssRootResource {
    @GET
    @Path("/clients")
    public List<OidcClientAdto> getClients() {
        return callAdministration(() -> administrationLogic().getClients());
    }

    @GET
    @Path("/clients/{id:\\d+}")
    public OidcClientAdto getClient(@PathParam("id") final long id) {
        return callAdministration(() -> administrationLogic().getClient(id));
    }

    @POST
    @Path("/clients")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public Response createClient(final OidcClientAdto request) {
        // A new client is answered with 201 Created rather than the 200 used by update and
        // rotation.
        return registrationResponse(callAdministration(() -> administrationLogic().createClient(request, getAuditSession())), Response.Status.CREATED);
    }

    @PUT
    @Path("/clients/{id:\\d+}")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public Response updateClient(@PathParam("id") final long id, final OidcClientAdto request) {
        return registrationResponse(callAdministration(() -> administrationLogic()
                .updateClient(id, request, getAuditSession())), Response.Status.OK);
    }

    @POST
    @Path("/clients/{id:\\d+}/rotate-secret")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public Response rotateClientSecret(@PathParam("id") final long id, @QueryParam("version") final Long version) {
        // version is optional, so it is null when the query parameter is absent, and it is passed
        // to the logic unchanged.
        return registrationResponse(callAdministration(() -> administrationLogic()
                .rotateClientSecret(id, version, getAuditSession())), Response.Status.OK);
    }

    @DELETE
    @Path("/clients/{id:\\d+}")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public void deleteClient(@PathParam("id") final long id, @QueryParam("version") final Long version) {
        runAdministration(() -> administrationLogic().deleteClient(id, version, getAuditSession()));
    }

    @GET
    @Path("/scopes")
    public List<OidcScopeAdto> getScopes() {
        return callAdministration(() -> administrationLogic().getScopes());
    }

    @GET
    @Path("/scopes/{id:\\d+}")
    public OidcScopeAdto getScope(@PathParam("id") final long id) {
        return callAdministration(() -> administrationLogic().getScope(id));
    }

    @POST
    @Path("/scopes")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public OidcScopeAdto createScope(final OidcScopeAdto request) {
        return callAdministration(() -> administrationLogic().createScope(request, getAuditSession()));
    }

    @PUT
    @Path("/scopes/{id:\\d+}")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public OidcScopeAdto updateScope(@PathParam("id") final long id, final OidcScopeAdto request) {
        return callAdministration(() -> administrationLogic().updateScope(id, request, getAuditSession()));
    }

    @DELETE
    @Path("/scopes/{id:\\d+}")
    @PssPermissionRequired(PssPermission.OIDC_ADMIN_EDIT)
    public void deleteScope(@PathParam("id") final long id, @QueryParam("version") final Long version) {
        runAdministration(() -> administrationLogic().deleteScope(id, version, getAuditSession()));
    }

    @GET
    @Path("/permissions")
    public List<PssPermissionAdto> getPermissions() {
        return callAdministration(() -> administrationLogic().getPermissions());
    }

    private OidcAdministrationLogic administrationLogic() {
        // Resolved on every call rather than held in a field.
        return dependencyResolver().getInstanceOf(OidcAdministrationLogic.class);
    }

    private <T> T callAdministration(final Supplier<T> action) {
        // Set on the servlet response before the action runs, for every operation including plain
        // reads.
        getHttpResponse().setHeader("Cache-Control", "no-store");
        try {
            return action.get();
        } catch (final OidcConfigurationValidationException e) {
            // The original exception is kept as the cause, and its message becomes the bad-request
            // body.
            throw new WebApplicationException(e, badRequest(e.getMessage()).getResponse());
        } catch (final OidcConfigurationConflictException e) {
            throw new WebApplicationException(e, conflict(e.getMessage()).getResponse());
        } catch (final OidcConfigurationNotFoundException e) {
            // Unlike the other two cases, the not-found response carries no message.
            throw new WebApplicationException(e, notFound().getResponse());
        }
    }

    /**
     * Adapts void actions to the Supplier form; the null result is discarded.
     */
    private void runAdministration(final Runnable action) {
        callAdministration(() -> {
            action.run();
            return null;
        });
    }

    private static Response registrationResponse(final OidcClientRegistrationAdto registration, final Response.Status status) {
        return Response.status(status)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .entity(registration)
                .build();
    }
}
