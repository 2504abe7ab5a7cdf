/*
 * Serves the video list settings, which are the display and order-by modes for the dashboard and
 * search views, as a JSON sub-resource. GET reads the shared settings through
 * SettingsResource.withLocked and returns them with a read-only flag. PUT first checks that all
 * four modes are present, writes them through SettingsResource.updateSettings, and then returns
 * the result of a fresh GET. The class-level view permission covers both calls, and PUT also
 * requires the edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.VideoListSettingsAdto;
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
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@SecurityRequirements({
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
@PssPermissionRequired(PssPermission.VIDEO_LIST_SETTINGS_VIEW)
public class VideoListSettingsResource extends PssSubResource{

    public VideoListSettingsResource(PssResourceContext resourceContext){
        super(resourceContext);
    }

    @GET
    @Operation(summary = "Retrieve video list settings.",
        description = "Returns the current video list display and ordering settings for dashboard and search views.",
                responses = {
                    @ApiResponse(responseCode = "200",
                        description = "Video list settings retrieved successfully.",
                        content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = VideoListSettingsAdto.class))),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to view video list settings.")})
    public VideoListSettingsAdto getVideoListSettings(){
        // The readOnly flag is worked out for each caller: a caller with only the view permission
        // gets readOnly true, and one who also holds the edit permission gets false.
        final boolean readOnly = !hasPermission(PssPermission.VIDEO_LIST_SETTINGS_EDIT);
        // The adto is built inside the lambda, so it only reads the settings object s that
        // withLocked hands over.
        return SettingsResource.withLocked(this, s -> new VideoListSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.VIDEO_LIST_SETTINGS_EDIT)
    @Operation(summary = "Update video list settings.",
        description = "Updates the video list display and ordering settings for dashboard and search views.",
                responses = {
                    @ApiResponse(responseCode = "200",
                        description = "Video list settings updated successfully.",
                        content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = VideoListSettingsAdto.class))),
                    @ApiResponse(responseCode = "400", description = "The data provided was invalid or incomplete."),
                    @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to edit video list settings.")})
    public VideoListSettingsAdto updateVideoListSettings(@Parameter(description = "The updated video list settings.", schema = @Schema(implementation = VideoListSettingsAdto.class)) VideoListSettingsAdto adto){
        // Every mode must be sent, because a partial update is not merged with the stored values;
        // if any one of the four is null, the request is refused with 400 before the settings are
        // touched.
        if( adto.dashboardVideoDisplayMode == null ||
            adto.dashboardVideoOrderByMode == null ||
            adto.searchVideoDisplayMode == null ||
            adto.searchVideoOrderByMode == null){
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // The four setters run together inside a single updateSettings call, which also receives
        // the incoming adto.
        SettingsResource.updateSettings(this, adto, s ->{
            s.setDashboardVideoDisplayMode(adto.dashboardVideoDisplayMode);
            s.setDashboardVideoOrderByMode(adto.dashboardVideoOrderByMode);
            s.setSearchVideoDisplayMode(adto.searchVideoDisplayMode);
            s.setSearchVideoOrderByMode(adto.searchVideoOrderByMode);
        });
        // The GET result is returned instead of echoing the request, so the reply shows the stored
        // values and a readOnly flag based on the caller's current permissions.
        return getVideoListSettings();
    }
}
