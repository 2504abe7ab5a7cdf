/*
 * Serves the REST operations on one device group whose id comes from the enclosing path: replacing
 * its name and bandwidth rule, assigning devices to it, and reading it. The device-groups root
 * resource's locator builds an instance per request, so the id is fixed for the object's life.
 * Each endpoint checks its input, calls DeviceGroupLogic (passing the caller's audit session on
 * writes) and maps the returned model to a response DTO. Each method carries its own permission
 * annotation: edit for the two writes, view for the read.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.UpdateDeviceGroupAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DependencyResolver;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Set;

public class DeviceGroupResource extends PssSubResource {
    /**
     * Group id converted from the URL segment by the locator; set once in the constructor and used
     * by every endpoint below.
     */
    private final Long deviceGroupId;

    private final DeviceGroupLogic deviceGroupLogic;

    protected DeviceGroupResource(PssResourceContext resourceContext, Long deviceGroupId) {
        super(resourceContext);
        this.deviceGroupId = deviceGroupId;

        // The logic is looked up through the context's dependency resolver because this object is
        // created with new by the parent resource, not by the container, so nothing injects it.
        DependencyResolver dependencyResolver = getLogic().dependencyResolver();
        this.deviceGroupLogic = dependencyResolver.getInstanceOf(DeviceGroupLogic.class);
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_GROUPS_EDIT)
    @Operation(summary = "Updates a device group.", responses = {
            @ApiResponse(responseCode = "204", description = "Device group updated.",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = UpdateDeviceGroupAdto.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to edit device groups"),
            @ApiResponse(responseCode = "404", description = "Device group or bandwidth rule not found") })
    public UpdateDeviceGroupAdto updateDeviceGroup(UpdateDeviceGroupAdto deviceGroupDto) {
        if (deviceGroupDto == null) {
            throw noData();
        }

        // Checked after the body so a missing body is reported first; a null id is refused here
        // before the logic is called.
        if (deviceGroupId == null) {
            throw badRequest("Device group ID is null");
        }

        // The group addressed by the path is the one updated, whatever id the body names.
        deviceGroupDto.id = deviceGroupId;
        // The logic receives the whole DTO, now carrying the path id, together with the audit
        // session for the caller making the change.
        DeviceGroup updatedDeviceGroup = deviceGroupLogic.updateDeviceGroup(deviceGroupDto, getAuditSession());
        
        // The response is rebuilt from the saved model, not echoed from the request, so the client
        // sees stored values; a group with no bandwidth rule yields a null rule id, e.g. group 7
        // named "Lobby" with no rule returns (7, "Lobby", null).
        return new UpdateDeviceGroupAdto(
                updatedDeviceGroup.getId(), 
                updatedDeviceGroup.getName(), 
                updatedDeviceGroup.getVdsSiteBandwidthRule()==null?null:updatedDeviceGroup.getVdsSiteBandwidthRule().getId()
                );
    }

    @PATCH
    @Path("/devices")
    @PssPermissionRequired(PssPermission.DEVICE_GROUPS_EDIT)
    @Operation(summary = "Assigns a device group to selected devices.", responses = {
            @ApiResponse(responseCode = "200", description = "Devices added to the device group.",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = AssignDeviceGroupAdto.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to edit device groups"),
            @ApiResponse(responseCode = "404", description = "Device group not found") })
    public AssignDeviceGroupAdto assignDevicesToDeviceGroup(AssignDeviceGroupAdto assignDeviceGroupAdto) {

        if (assignDeviceGroupAdto == null) {
            throw noData();
        }
        // An empty list is refused just like a null one, so the logic is never asked to assign
        // zero devices.
        if (assignDeviceGroupAdto.deviceIds == null || assignDeviceGroupAdto.deviceIds.isEmpty()) {
            throw new PssWebApplicationException("errorDeviceDidRequired");
        }

        // The logic returns the short ids of the devices it assigned, and that set alone becomes
        // the response body.
        Set<String> assignedDevicesShortIds = deviceGroupLogic.assignDevicesToDeviceGroup(deviceGroupId,
                assignDeviceGroupAdto.deviceIds, getAuditSession());

        return new AssignDeviceGroupAdto(assignedDevicesShortIds);
    }

    @GET
    @PssPermissionRequired(PssPermission.DEVICE_GROUPS_VIEW)
    @Operation(summary = "Returns a single device group", responses = {
        @ApiResponse(responseCode = "200", description = "Device group retrieved",
                content = @Content(mediaType = "application/json",
                        schema = @Schema(implementation = DeviceGroupAdto.class))),
        @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
        @ApiResponse(responseCode = "403", description = "Insufficient permissions to view device groups"),
        @ApiResponse(responseCode = "404", description = "Device group not found") })
    public DeviceGroupAdto getDeviceGroup() {

        // A null result means no group has this id; it becomes a 404 carrying a message key
        // instead of a body.
        DeviceGroup deviceGroup = deviceGroupLogic.findById(deviceGroupId);

        if (deviceGroup == null) {
            throw new PssWebApplicationException(Response.Status.NOT_FOUND, "errorDeviceGroupDoesNotExist");
        }

        // Whether this group is the default one is decided by the logic and handed to the DTO
        // mapping alongside the model.
        return DeviceGroupAdto.fromDeviceGroup(deviceGroup, deviceGroupLogic.isDefaultGroup(deviceGroup));
    }
}
