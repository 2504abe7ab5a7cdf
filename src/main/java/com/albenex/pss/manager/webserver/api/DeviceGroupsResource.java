/*
 * Exposes the device-group collection under /device-groups: listing every group, creating one,
 * opening a feed subscription for group updates, and moving devices into the default group. A
 * locator hands requests that name one group to a DeviceGroupResource, which shares this request's
 * resource context. A class-level view permission applies to the endpoints here, and the write
 * endpoints raise it to edit. Spring supplies DeviceGroupLogic and BandwidthRulesLogic through the
 * constructor, and every write passes the caller's audit session to the logic.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.devicegroup.DeviceGroupLogic;
import com.albenex.pss.manager.logic.vds.BandwidthRulesLogic;
import com.albenex.pss.manager.model.DeviceGroup;
import com.albenex.pss.manager.model.DeviceGroupStatusFilter;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceGroupSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.UpdateDeviceGroupAdto;
import com.albenex.pss.manager.webserver.api.feed.DeviceGroupSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Set;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.DEVICE_GROUPS_VIEW)
@Path("/device-groups")
@IncludeInOpenApi
@Tag(name = "Device Groups")
public class DeviceGroupsResource extends PssRootResource {
    private final DeviceGroupLogic deviceGroupLogic;
    private final BandwidthRulesLogic bandwidthRulesLogic;

    /**
     * Spring injects both logic beans here; DeviceGroupResource, built with new, resolves its own
     * logic through the dependency resolver instead.
     */
    DeviceGroupsResource(DeviceGroupLogic deviceGroupLogic, BandwidthRulesLogic bandwidthRulesLogic) {
        this.deviceGroupLogic = deviceGroupLogic;
        this.bandwidthRulesLogic = bandwidthRulesLogic;
    }

    @GET
    @Description("Retrieves the list of device groups.")
    @Operation(summary = "Returns a list of all device groups.",
            description = "Retrieves all device groups from the database.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Device groups have been retrieved", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DeviceGroupAdto.class)))),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to view device groups")
            })
    public List<DeviceGroupAdto> getList() {

        // Each group is mapped with its own default flag, so the logic's default check runs once
        // per group; no groups gives an empty JSON array.
        return deviceGroupLogic.getAllDeviceGroups().stream().map(dg -> DeviceGroupAdto.fromDeviceGroup(dg, deviceGroupLogic.isDefaultGroup(dg))).toList();
    }

    @POST
    @Path("subscribe")
    @Description("Subscribe to device group updates.")
    @Operation(summary = "Subscribe to device group updates via feed",
            description = "Creates a subscription for receiving real-time device group updates from the database.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "Subscription created successfully", content = @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
                    @ApiResponse(responseCode = "403", description = "Insufficient permissions to view device groups")
            })
    public CreateSubscriptionResponseAdto subscribe(DeviceGroupSubscriptionAdto data) {
        if (data == null) {
            throw noData();
        }

        // Whitespace-only feed ids are rejected as well as null and empty ones, since the id is
        // used to look up the feed controller next.
        if (data.feedId == null || data.feedId.trim().isEmpty()) {
            throw badRequest("errorFeedIdRequired");
        }

        // The subscription built below is both constructed with and added to this controller.
        FeedController controller = getFeedController(data.feedId);
        DeviceGroupStatusFilter filter = new DeviceGroupStatusFilter();

        // Only a given name narrows the filter, as a one-element list; without a name, names keeps
        // whatever value a new filter starts with.
        if (data.name != null) {
            filter.names = CollectionUtil.list(data.name);
        }
        
        // FeedLogicSubscription.create supplies the token the subscription is built with, and the
        // lambda captures the controller and the filter prepared above.
        DeviceGroupSubscription subscription = FeedLogicSubscription.create(token -> new DeviceGroupSubscription(token, controller, false, filter));

        // Adding the subscription to the controller comes before the response, so the id returned
        // to the client refers to a subscription already registered.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * With no HTTP method annotation, JAX-RS treats this as a sub-resource locator: the returned
     * object handles GET, PUT and PATCH /devices under /device-groups/{id}, and a segment that
     * cannot convert to Long fails before this body runs.
     */
    @Path("/{deviceGroupId}")
    public DeviceGroupResource getDeviceGroup(@PathParam("deviceGroupId") Long deviceGroupId) {
        return new DeviceGroupResource(getResourceContext(), deviceGroupId);
    }

    @POST
    @PssPermissionRequired(PssPermission.DEVICE_GROUPS_EDIT)
    @Operation(summary = "Creates a new device group.", responses = {
            @ApiResponse(responseCode = "201", description = "Device group created.",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = UpdateDeviceGroupAdto.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to create device groups") })
    public UpdateDeviceGroupAdto createDeviceGroup(UpdateDeviceGroupAdto data) {
        if (data == null) {
            throw noData();
        }

        // isBlank also rejects names made only of whitespace, e.g. "   " fails here though it is
        // not empty.
        if (data.name == null || data.name.isBlank()) {
            throw new PssWebApplicationException("errorDeviceGroupNameRequired");
        }

        VdsSiteBandwidthRule bandwidthRule = null;
        // A null rule id creates the group without a bandwidth rule; a given id must name a rule
        // that exists and is not marked deleted, so a deleted rule fails with the same error as an
        // unknown id.
        if (data.bandwidthRuleId != null) {
            bandwidthRule = bandwidthRulesLogic.findById(data.bandwidthRuleId);

            if (bandwidthRule == null || bandwidthRule.isDeleted()) {
                throw new PssWebApplicationException("errorBandwidthRuleDoesNotExist");
            }
        }

        // Names must be unique: if findByName already returns a group for this name, creation
        // stops before anything is written.
        if (deviceGroupLogic.findByName(data.name) != null) {
            throw new PssWebApplicationException("errorDeviceGroupAlreadyExists");
        }

        // The resolved rule object, or null, is passed rather than its id, so the logic receives
        // the entity already checked above.
        DeviceGroup savedDeviceGroup = deviceGroupLogic.createDeviceGroup(data.name, bandwidthRule, getAuditSession());

        // Same mapping as the update response: the rule id is read from the saved group and is
        // null when the group has no rule.
        return new UpdateDeviceGroupAdto(
                savedDeviceGroup.getId(), 
                savedDeviceGroup.getName(),
                savedDeviceGroup.getVdsSiteBandwidthRule()==null?null:savedDeviceGroup.getVdsSiteBandwidthRule().getId());
    }

    /**
     * The literal path default/devices has more literal characters than the {deviceGroupId}
     * locator template, so JAX-RS matching routes this request here and "default" is never
     * converted as a group id.
     */
    @PATCH
    @Path("/default/devices")
    @PssPermissionRequired(PssPermission.DEVICE_GROUPS_EDIT)
    @Operation(summary = "Assigns the default device group to selected devices.", responses = {
            @ApiResponse(responseCode = "200", description = "Devices added to the default device group.",
                    content = @Content(mediaType = "application/json",
                            schema = @Schema(implementation = AssignDeviceGroupAdto.class))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
            @ApiResponse(responseCode = "403", description = "Insufficient permissions to edit device groups") })
    public AssignDeviceGroupAdto assignDevicesToDefaultGroup(AssignDeviceGroupAdto assignDeviceGroupAdto) {

        if (assignDeviceGroupAdto == null) {
            throw noData();
        }
        // Same rule as the per-group assignment: a null or empty device list is refused before the
        // logic runs.
        if (assignDeviceGroupAdto.deviceIds == null || assignDeviceGroupAdto.deviceIds.isEmpty()) {
            throw new PssWebApplicationException("errorDeviceDidRequired");
        }

        // No group id is sent; the logic chooses the default group itself and returns the short
        // ids of the devices it assigned.
        Set<String> assignedDevicesShortIds = deviceGroupLogic.assignDevicesToDefaultGroup(assignDeviceGroupAdto.deviceIds, getAuditSession());

        return new AssignDeviceGroupAdto(assignedDevicesShortIds);
    }
}
