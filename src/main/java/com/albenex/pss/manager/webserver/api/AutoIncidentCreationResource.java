/*
 * Exposes the automatic incident creation settings as a sub-resource. Reading needs the view
 * permission set on the class, and writing also needs the edit permission. A GET reads the current
 * settings through SettingsResource.withLocked and marks them read-only for callers who lack edit
 * rights. A PUT first validates and cleans the matching expression, then applies a modified copy
 * of the current settings through SettingsResource.updateSettings. It answers with a fresh GET of
 * the result.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionParser;
import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.AutoIncidentCreationSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.core.MediaType;

@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"),
        @SecurityRequirement(name = "Api-Key-Digest")
})
@PssPermissionRequired(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_VIEW)
public class AutoIncidentCreationResource extends PssSubResource {

    public AutoIncidentCreationResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    @GET
    @Operation(summary = "Retrieve auto incident creation settings",
            description = "Returns the current settings for automatic incident creation including whether it is enabled, the expression used for matching, and whether whole recordings should be used.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Auto incident creation settings retrieved successfully",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AutoIncidentCreationSettingsAdto.class)
                            )
                    ),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to view auto incident creation settings")
            }
    )
    public AutoIncidentCreationSettingsAdto getAutoIncidentCreationSettings() {
        // A caller with only the class-level view permission gets readOnly true, so the DTO can
        // tell the client not to offer editing.
        boolean readOnly = !hasPermission(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new AutoIncidentCreationSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.AUTO_INCIDENT_CREATION_SETTINGS_EDIT)
    @Operation(summary = "Update auto incident creation settings",
            description = "Updates the settings for automatic incident creation including enabling/disabling, the matching expression, and whole recording options.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Auto incident creation settings updated successfully",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = AutoIncidentCreationSettingsAdto.class)
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid"),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to edit auto incident creation settings")
            }
    )
    public AutoIncidentCreationSettingsAdto setAutoIncidentCreationSettings(
            @Parameter(description = "The updated auto incident creation settings",
                    schema = @Schema(implementation = AutoIncidentCreationSettingsAdto.class))
            AutoIncidentCreationSettingsAdto adto
    ) {
        // The expression is cleaned only when the request enables the feature, and it is checked
        // against the MEDIA custom field set with every family mapped to MEDIA_SEARCH. Errors use
        // the "errorExpression" key in the caller's locale. A disabled request skips the check, so
        // an invalid expression in it does no harm.
        String expressionClean = !adto.enabled ? "" : CustomFieldResourceUtil.cleanExpression(adto.autoIncidentCreationExpression,
                true,
                getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA),
                fieldFamily -> ExpressionParser.ProcessType.MEDIA_SEARCH, "errorExpression", getLocale());
        // Cleaning happens before this call, outside its callback, so a bad expression fails
        // before the settings are touched.
        SettingsResource.updateSettings(this, adto, s -> {
            AutoIncidentCreationSettings ais = s.getAutoIncidentCreationSettings();
            // The copy starts from the current settings, so every field not set below keeps its
            // stored value.
            AutoIncidentCreationSettings ns = new AutoIncidentCreationSettings(ais);
            ns.enabled = adto.enabled;
            // When the request disables the feature, only enabled changes. The stored expression
            // and wholeRecording keep their old values, and the empty expressionClean is never
            // written.
            if (adto.enabled) {
                ns.wholeRecording = adto.wholeRecording;
                ns.autoIncidentCreationExpression = expressionClean;
            }
            s.updateAutoIncidentCreationSettings(ns);
        });
        // The reply is read back from the stored settings after the update. Because this caller
        // passed the edit check, its readOnly flag is false.
        return getAutoIncidentCreationSettings();
    }
}
