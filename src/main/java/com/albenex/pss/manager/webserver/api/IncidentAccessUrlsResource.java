/*
 * Serves the REST endpoints for the anonymous share links (temporary access URLs) of one incident,
 * leaving request handling to AccessUrlsResource. The public endpoint methods only carry the
 * JAX-RS and OpenAPI annotations and call the base versions. The protected overrides supply the
 * incident-specific parts: loading this incident's links, binding new links to the incident,
 * checking that a link belongs to it, writing audit entries and choosing the template type. The
 * incident and the custom-link flag are fixed in the constructor, so each instance serves one
 * incident.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Changes;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AccessUrlAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

/**
 * Resource class for managing access URLs associated with an incident.
 * Provides REST endpoints to list, create, update, and delete access URLs.
 */
@Path("/incidents/{incidentId}/accessUrls")
@Tag(name = "Incidents")
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
@PssPermissionRequired({
		PssPermission.INCIDENT_ANON_SHARE_ALL,
		PssPermission.INCIDENT_ANON_SHARE_OWNED,
		PssPermission.INCIDENT_ANON_SHARE_SHARED,
		PssPermission.INCIDENT_ANON_SHARE_SUPERVISED
})
@IncludeInOpenApi
public class IncidentAccessUrlsResource extends AccessUrlsResource {

	// The incident whose links are listed, matched in isInScope, attached to new links and
	// recorded as the affected incident in every audit entry.
	private final Incident incident;
	// When false, setupNewAccessUrl rejects any new link whose isCustom() is true with 403
	// Forbidden.
	private final boolean allowCustomLink;

	// Stores the incident as given, without loading or checking it.
	public IncidentAccessUrlsResource(PssResourceContext ctxt, Incident incident, boolean allowCustomLink) {
		super(ctxt);
		this.incident = incident;
		this.allowCustomLink = allowCustomLink;
	}

	// Adds only the GET mapping and its OpenAPI description; the list itself comes from the base
	// implementation.
	@Override
	@GET
	@Operation(
			summary = "List all access URLs for the incident.",
			description = "Returns a list of all temporary access URLs (anonymous share links) associated with this incident.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Access URLs retrieved successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									array = @ArraySchema(schema = @Schema(implementation = AccessUrlAdto.class))
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to view access URLs."
					)
			}
	)
	public List<AccessUrlAdto> getList() {
		return super.getList();
	}

	// Adds only the POST mapping and its OpenAPI description around the base create logic; the
	// incident-specific checks live in the protected hooks below.
	@Override
	@POST
	@Operation(
			summary = "Create a new access URL for the incident.",
			description = "Creates a new temporary access URL (anonymous share link) for the incident with the specified settings.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Access URL created successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = AccessUrlAdto.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "The data provided was invalid."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to create access URLs."
					)
			}
	)
	public AccessUrlAdto addEntry(
			@Parameter(
					schema = @Schema(implementation = AccessUrlAdto.class),
					description = "The access URL to create."
			)
			AccessUrlAdto createAdto
	) {
		return super.addEntry(createAdto);
	}

	// The `\d+` pattern matches only all-digit ids, so a request such as PUT
	// .../accessUrls/template does not match this method.
	@Override
	@PUT
	@Path("{id:\\d+}")
	@Operation(
			summary = "Update an existing access URL for the incident.",
			description = "Updates the settings of an existing temporary access URL for the incident.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Access URL updated successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = AccessUrlAdto.class)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "The data provided was invalid."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to update access URLs."
					),
					@ApiResponse(
							responseCode = "404",
							description = "Access URL not found."
					)
			}
	)
	public AccessUrlAdto updateEntry(
			@Parameter(description = "The ID of the access URL to update.")
			@PathParam("id")
			long id,
			@Parameter(
					schema = @Schema(implementation = AccessUrlAdto.class),
					description = "The updated access URL data."
			)
			AccessUrlAdto updateAdto
	) {
		return super.updateEntry(id, updateAdto);
	}

	// The literal "template" segment cannot collide with the `{id:\d+}` routes because it holds no
	// digits. title is null when the query parameter is absent.
	@Override
	@GET
	@Path("template")
	@Operation(
			summary = "Get a template for creating a new access URL for the incident.",
			description = "Returns a template access URL with default values that can be used as a starting point for creating a new access URL for the incident.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Access URL template retrieved successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = AccessUrlAdto.class)
							)
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to access URL templates."
					)
			}
	)
	public AccessUrlAdto getTemplate(
			@Parameter(description = "Optional title for the new access URL.")
			@QueryParam("title")
			String title
	) {
		return super.getTemplate(title);
	}

	// Adds only the DELETE mapping for a numeric id; the lookup and removal are the base class's.
	@Override
	@DELETE
	@Path("{id:\\d+}")
	@Operation(
			summary = "Delete an access URL from the incident.",
			description = "Permanently deletes a temporary access URL from the incident.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Access URL deleted successfully."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Insufficient permissions to delete access URLs."
					),
					@ApiResponse(
							responseCode = "404",
							description = "Access URL not found."
					)
			}
	)
	public void deleteEntry(
			@Parameter(description = "The ID of the access URL to delete.")
			@PathParam("id")
			long id
	) {
		super.deleteEntry(id);
	}

	@Override
	protected List<TemporaryAccessUrl> getEntities() {
		// The read-only context is closed by try-with-resources as soon as the list is returned.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// Looks up the links stored for this incident only.
			return ctxt.db.temporaryAccessUrls.find(incident);
		}
	}

	@Override
	protected void setupNewAccessUrl(TemporaryAccessUrl accessUrl) {
		// The custom-link check runs before the link is bound to the incident, so a rejected link
		// is never attached. For example, with allowCustomLink false and isCustom() true, the
		// request ends with 403 and the body "No permission to create custom links".
		if (accessUrl.isCustom() && !allowCustomLink)
			throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).entity("No permission to create custom links").build());
		// Binds every accepted new link to this resource's incident.
		accessUrl.setIncident(incident);
	}

	@Override
	protected boolean isInScope(TemporaryAccessUrl accessUrl) {
		// The null check comes first, so links not bound to any incident are out of scope instead
		// of failing. Otherwise the match depends on Incident.equals.
		return accessUrl.getIncident() != null && accessUrl.getIncident().equals(incident);
	}

	@Override
	protected void auditCreate(String accessUrlName, String expiryString, String path, AuditUser affectedUser) {
		// The audit arguments follow the create template's order: link name, expiry text, path.
		AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
		getLogic().auditLogic().logAudit(auditEntryBuilder,
				AuditTemplateType.INCIDENT_ANON_SHARE_CREATE,
				accessUrlName,
				expiryString,
				path);
	}

	@Override
	protected void auditUpdate(String accessUrlName, Changes changes, AuditUser affectedUser) {
		// Records the update with the link name and the Changes object describing what was
		// modified.
		AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
		getLogic().auditLogic().logAudit(auditEntryBuilder,
				AuditTemplateType.INCIDENT_ANON_SHARE_UPDATE,
				accessUrlName,
				changes);
	}

	@Override
	protected void auditDelete(String accessUrlName, AuditUser affectedUser) {
		// A delete entry records only the link name beside the shared builder context.
		AuditEntryBuilder auditEntryBuilder = getAuditEntryBuilder(affectedUser);
		getLogic().auditLogic().logAudit(auditEntryBuilder,
				AuditTemplateType.INCIDENT_ANON_SHARE_DELETE,
				accessUrlName);
	}

	// Builds a fresh builder for each audit call. It combines the current audit session, this
	// incident and the affected user or group passed by the caller.
	private AuditEntryBuilder getAuditEntryBuilder(AuditUser affectedUser) {
		return new AuditEntryBuilder()
				.withAuditSession(getAuditSession())
				.withAffectedIncident(incident)
				.withAffectedUserOrGroup(affectedUser);
	}

	@Override
	protected TemporaryAccessUrl.AccessUrlType getTemplateUrlType() {
		// Templates produced by the base getTemplate are typed as incident links.
		return TemporaryAccessUrl.AccessUrlType.INCIDENT;
	}

}
