/*
 * Serves the incident UI settings as a sub-resource: GET builds an IncidentUiSettingsAdto from the
 * settings object that SettingsResource.withLocked hands to its lambda, and PUT validates the
 * submitted label field, saves through SettingsResource.updateSettings and then answers by running
 * GET again. Viewing needs INCIDENT_UI_SETTINGS_VIEW, which is set on the class, and PUT also
 * needs INCIDENT_UI_SETTINGS_EDIT. So readOnly is true only for callers without EDIT, who cannot
 * reach PUT.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentUiSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@SecurityRequirements({@SecurityRequirement(name="Api-Key-Basic"),@SecurityRequirement(name="Api-Key-Digest")})
@PssPermissionRequired(PssPermission.INCIDENT_UI_SETTINGS_VIEW)
public class IncidentUiSettingsResource extends PssSubResource {
		
	// Passes the context up to PssSubResource, which provides the getLogic and hasPermission calls
	// used below.
	public IncidentUiSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	@Operation(
			summary = "Retrieve incident UI settings",
			description = "Returns the current incident UI settings including whether clips should be grouped by recording and the incident label field configuration.",
			responses = {
					@ApiResponse(responseCode="200", 
							description = "Incident UI settings retrieved successfully",
							content = @Content(	mediaType = MediaType.APPLICATION_JSON, 
												schema = @Schema(
														implementation = IncidentUiSettingsAdto.class))),
					@ApiResponse(responseCode="401", 
						description="Unable to authenticate request. Session may have expired."),
					@ApiResponse(responseCode="403", 
						description="Insufficient permissions to view incident UI settings")
			})
	public IncidentUiSettingsAdto getIncidentUiSettings() {
		// readOnly tells the client whether this caller may also save; a caller holding only
		// INCIDENT_UI_SETTINGS_VIEW gets true.
		boolean readOnly = !hasPermission(PssPermission.INCIDENT_UI_SETTINGS_EDIT);
		// The DTO is built inside the lambda from the settings object that withLocked supplies,
		// together with the readOnly flag computed above.
		return SettingsResource.withLocked(this, s -> new IncidentUiSettingsAdto(s,readOnly));
	}
	
	// Saving is the only path here that writes. When StringUtil.isNotEmpty is false for
	// incidentLabelField, the lookup below is skipped and the value goes to
	// updateIncidentUiSettings unchanged.
	@PUT
	@PssPermissionRequired(PssPermission.INCIDENT_UI_SETTINGS_EDIT)
	@Operation(
			summary = "Update incident UI settings",
			description = "Updates the incident UI settings including clip grouping and label field configuration.",
			responses = {
					@ApiResponse(responseCode="200", 
							description = "Incident UI settings updated successfully",
							content = @Content(	mediaType = MediaType.APPLICATION_JSON, 
												schema = @Schema(
														implementation = IncidentUiSettingsAdto.class))),
					@ApiResponse(responseCode="400", 
						description="The data provided was invalid"),
					@ApiResponse(responseCode="401", 
						description="Unable to authenticate request. Session may have expired."),
					@ApiResponse(responseCode="403", 
						description="Insufficient permissions to edit incident UI settings")
			})
	public IncidentUiSettingsAdto updateIncidentUiSettings(
								@Parameter(
										schema = @Schema(implementation = IncidentUiSettingsAdto.class), 
										description = "The updated incident UI settings") 
								IncidentUiSettingsAdto adto) {
		
		// A missing request body is rejected with 400 before any lookup or save happens.
		if(adto == null) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		// Validate the incident label field if one is provided
		if(StringUtil.isNotEmpty(adto.incidentLabelField)) {
			// The name must resolve to a field that customFieldsLogic accepts as an incident label
			// field. A null result means it does not, and the save is refused with the
			// settingsGroupIncidentsLabelFieldInvalid message key before anything is written.
			CustomField f = getLogic().customFieldsLogic().findIncidentLabelField(adto.incidentLabelField);
			if(f == null) {
				throw new PssWebApplicationException("settingsGroupIncidentsLabelFieldInvalid");
			}
		}
			
		// Do the save
		SettingsResource.updateSettings(this, adto, s -> 
			s.updateIncidentUiSettings(adto.groupIncidentClipsByRecording, adto.incidentLabelField));
			
		// Return current settings
		return getIncidentUiSettings();
	}
}
