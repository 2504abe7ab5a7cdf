/*
 * Serves the device REST endpoints under "devices": a filtered device list, a live feed
 * subscription, bulk assignment and vehicle-configuration options, listings of names, locations
 * and firmware versions, and a configuration QR code, plus sub-resource locators for single
 * devices, saved searches and bootstrap. getDevices and subscribe build a DeviceStatusFilter the
 * same way. They first work out device and vehicle visibility from the caller's permissions with
 * the static visibility helpers, then copy the sanitised criteria into the filter. The list
 * endpoint runs that filter once and turns each match into a DeviceAdto with createDeviceJson.
 * subscribe instead wraps the filter in a DeviceSubscription registered on a feed controller and
 * returns only its id; when the request names a saved search, its criteria are first overwritten
 * from that search, and any status preset is mapped onto flags or status lists.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.M500EConfigGenerationException;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.DeviceVisibility;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceConfigQRCodeResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceFirmwareVersionAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceNameAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceFilterAdto;
import com.albenex.pss.manager.webserver.api.dto.device.DeviceSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.feed.DeviceSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

/**
 * Spring-managed JAX-RS root resource for the "devices" path, listed in the OpenAPI output and
 * documented as using API-key basic or digest security; individual methods narrow the class-level
 * permission list with their own PssPermissionRequired.
 */
@Controller
@PssPermissionRequired({
    PssPermission.RECORDER_VIEW_ALL_ASSIGNED,
    PssPermission.RECORDER_VIEW_OWN,
    PssPermission.RECORDER_VIEW_SUPERVISED,
    PssPermission.RECORDER_VIEW_UNASSIGNED,
    PssPermission.VEHICLE_VIEW
})
@Path("devices")
@IncludeInOpenApi()
@Tag(name = "Devices")
@SecurityRequirements(value = {
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
public class DevicesResource extends PssRootResource {
    // Handed to every DeviceResource this class creates, so per-device actions can record audit
    // entries.
    private final AuditLogger auditLogger;
    // Injected once and returned as the saved-search sub-resource; subscribe also reads saved
    // searches through it.
    private final DevicesSavedSearchResource devicesSavedSearchResource;

    public DevicesResource(AuditLogger auditLogger, DevicesSavedSearchResource devicesSavedSearchResource) {
        this.auditLogger = auditLogger;
        this.devicesSavedSearchResource = devicesSavedSearchResource;
    }

    // A JAX-RS sub-resource locator: it has a path but no HTTP method, so matching of the rest of
    // the URL continues on the returned object.
    @Path("/savedSearch")
    public DevicesSavedSearchResource savedSearch() {
        return devicesSavedSearchResource;
    }

    // Sub-resource locator for one device; a new DeviceResource is built per request, keyed by the
    // long device id taken from the path.
    @Path("d/{deviceId}")
    public DeviceResource getDevice(@PathParam("deviceId") String deviceLongId) {
        return new DeviceResource(getResourceContext(), deviceLongId, auditLogger);
    }

    @GET
    @Path("names")
    @PssPermissionRequired
    @Hidden()
    public List<DeviceNameAdto> getDeviceNames() {
        // Returns every device known to device logic, mapped one to one to a name DTO, with no
        // visibility filtering applied here.
        return getLogic().deviceLogic().getAllDevices().stream()
                .map(DeviceNameAdto::new)
                .collect(Collectors.toList());
    }

    @GET
    @Path("locations")
    @PssPermissionRequired()
    @Hidden()
    public List<DeviceLocationAdto> getDeviceLocations() {
        // The client's UI bundle is fetched once and reused for each device's most recent known
        // location text.
        UiBundle.Accessor uiResources = getClientBundle();
        return getLogic().deviceLogic().getAllDevices().stream()
                .map(dc -> new DeviceLocationAdto(dc.getMostRecentKnownLocation(uiResources)))
                .collect(Collectors.toList());
    }

    // Builds the list of operators the caller may assign devices to, depending on which assign
    // permission they hold.
    @GET
    @Path("assignableOperators")
    @PssPermissionRequired({PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED})
    @Hidden()
    public List<UserNameAdto> getOperatorNames() {
        // Stays empty when the caller has neither the assign-all permission nor a logged-in PSS
        // user.
        ArrayList<UserNameAdto> result = new ArrayList<>();
        // RECORDER_ASSIGN_ALL takes precedence: every operator is returned and the own/supervised
        // branches are skipped.
        if (hasPermission(PssPermission.RECORDER_ASSIGN_ALL)) {
            result.addAll(getLogic().userAndGroupLogic().getOperators());
        } else if (getLoggedInPssUser() != null) {
            // The caller can only assign to themself if they can also operate recorders.
            if (hasPermission(PssPermission.RECORDER_ASSIGN_OWN) && hasPermission(PssPermission.RECORDER_OPERATE)) {
                result.add(UserNameAdto.convert(getLoggedInPssUser()));
            }

            // Adds users the caller supervises who hold RECORDER_OPERATE; this can add to the
            // caller's own entry from the branch above.
            if (hasPermission(PssPermission.RECORDER_ASSIGN_SUPERVISED) && getLoggedInPssUser() != null) {
                // Asks for users only (not groups), passing the caller's id so the lookup can
                // limit results to users they supervise.
                result.addAll(getLogic().userAndGroupLogic().getUsersOrGroupsWithPermissions(
                        PssUserOrGroup.PssUserType.USER, false, getLoggedInPssUser().getId(), PssPermission.RECORDER_OPERATE));
            }
        }

        return result;
    }

    // Lists devices matching the query. Visibility comes from permissions, the other query
    // parameters narrow the set, and an empty list is returned without searching when nothing is
    // visible.
    @GET
    @Operation(summary = "Lists all known devices in the system, filtered by user permissions and optionally by query parameters.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Fetched the list of devices.",
                            content = @Content(
                                    mediaType = "application/json",
                                    array = @ArraySchema(schema = @Schema(implementation = DeviceAdto.class)))
                    ),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
                    @ApiResponse(responseCode = "408", description = "Devices fetch took longer than max allowed time."),
            }
    )
    public List<DeviceAdto> getDevices(
            @QueryParam("names") @Parameter(description = "Only include devices which have an id, serial number or name matching this value.") List<String> names,
            @QueryParam("operators") @Parameter(description = "Only include devices which are assigned to this operator. Can be specified multiple times to match against a list of operators.") List<String> operatorNames,
            @QueryParam("showForgotten") @Parameter(description = "Include devices that have been forgotten.") boolean showForgotten,
            @QueryParam("owned") @Parameter(description = "Include only devices assigned to the user of this request.") boolean owned,
            @QueryParam("supervised") @Parameter(description = "Include only devices assign to a user that the user of this request supervises.") boolean supervised,
            @QueryParam("includeAssigned") @Parameter(description = "Include devices that have already been assigned.") @DefaultValue("true") boolean includeAssigned,
            @QueryParam("includeUnassigned") @Parameter(description = "Include devices that are unassigned.") @DefaultValue("true") boolean includeUnassigned,
            @QueryParam("docked") @Parameter(description = "Only include devices that are docked/undocked. Do not provide a value if you want to include both.") Boolean docked,
            @QueryParam("dockControllerId") @Parameter(description = "Only include devices that have dock controller ID.") String dockControllerId,
            @QueryParam("streamAvailable") @Parameter(description = "Include only devices that have a stream available.") Boolean streamAvailable,
            @QueryParam("escalated") @Parameter(description = "Include only devices that are escalated.") Boolean escalated,
            @QueryParam("assignable") @Parameter(description = "Only include devices that are assignable/unassignable. Do not provide a value if you want to include both.") Boolean assignable,
            @QueryParam("silo") @Parameter(hidden = true) Long silo,
            @QueryParam("status") @Parameter(description = "Include only devices that contain this list of statuses.") List<DeviceStatus.SimpleWebStatus> statuses,
            @QueryParam("customStatus") @Parameter(description = "Only include devices that contain this custom status message.") String customStatus,
            @QueryParam("showRemote") @DefaultValue("true") @Parameter(description = "Include devices that are associated with a known site.") Boolean showRemote,
            @QueryParam("charge") @Parameter(description = "Only include devices with this charge status.") DeviceStatusFilter.ChargeStatusFilter charge,
            @QueryParam("simStatus") @Parameter(description = "Only include devices with this SIM status.") DeviceStatusFilter.SimStatusFilter simStatus,
            @QueryParam("tvmOnly") @Parameter(description = "Only include devices associated with TVM.") boolean tvmOnly,
            @QueryParam("searchAs") @Parameter(description = "Impersonate the search as if you were this user.") String searchAs,
            @QueryParam("includeAnonLink") @Parameter(description = "Include an anonymous video live stream URL with the device results.") boolean includeAnonLink,
            @QueryParam("type") @DefaultValue("BW") @Parameter(description = "Type of device to return.") DeviceStatusFilter.DeviceType type,
            @QueryParam("detailed") @DefaultValue("false") @Parameter(description = "If true, all details will be provided otherwise only a subset of the details will be provided.") boolean detailed,
            @QueryParam("locations") @Parameter(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.") List<String> locations,
            @QueryParam("deviceProfileId") @Parameter(description = "(Vehicles only) - only include devices with this Assigned Device Profile.") Long deviceProfileId,
            @QueryParam("deviceGroup") @Parameter(description = "Only return devices within this group") DeviceStatusFilter.DeviceFilterGroup deviceGroup,
            @QueryParam("maximumResults") @Parameter(description = "Only return up to this many results.") Integer maximumResults,
            @QueryParam("unverifiedOnly") @Parameter(description = "Only return devices that are unverified.") boolean unverifiedOnly,
            @QueryParam("minLastSeen") @Parameter(description = "Only include devices last seen at least this many hours ago.") Integer minLastSeen,
            @QueryParam("maxLastSeen") @Parameter(description = "Only include devices last seen at most this many hours ago.") Integer maxLastSeen
    ) {
        // Operator names are resolved to users up front; the error key "errorOperatorIsGroup" is
        // given for names that resolve to a group.
        List<PssUserOrGroup> operators = sanitizeUsersFromNames(operatorNames, "errorOperatorIsGroup");

        // The filter is created for the requested type, which defaults to BW when the query omits
        // it.
        DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), type);
        filter.names = sanitizeDeviceName(names);
        filter.setOperators(operators);

        // The type decides whether device visibility, vehicle visibility or both get computed; a
        // side that is not computed keeps the filter's initial value.
        boolean includeDevices = type.includeDevices();
        boolean includeVehicles = type.includeVehicles();
        // The provider is the impersonated user when searchAs is given, otherwise the visit. It
        // decides the forgotten/remote flags and the owning user in the visibility helpers.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(searchAs);

        // Anonymous stream links need their own permission on top of the list permissions, and the
        // request is refused outright rather than silently dropping the links.
        if (includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
            throw forbidden("No permission to retrieve anon links");
        }

        // On a manager that is not a central manager, remote devices are always wanted:
        // showRemote=false with isCentralManager()=false still gives true. Whether they are shown
        // then depends on the view-remote permission in the visibility helpers.
        boolean canShowRemote = showRemote || !getLogic().getSettings().isCentralManager();

        if (includeDevices) {
            // Assigned/unassigned bits come from the visit's own permissions, while the provider
            // decides forgotten, remote and the owning user.
            filter.deviceVisibility = getPermittedDeviceVisibility(getVisit(), provider,
                    owned, supervised, includeAssigned, includeUnassigned, showForgotten, canShowRemote);
        }

        if (includeVehicles) {
            // Vehicle visibility ignores includeAssigned and includeUnassigned; VEHICLE_VIEW alone
            // grants both.
            filter.vehicleVisibility = getPermittedVehicleVisibility(getVisit(), provider,
                    owned, supervised, showForgotten, canShowRemote);
        }

        // Stops before any criteria are copied or device logic is queried.
        if (filter.deviceVisibility.isEmpty() && filter.vehicleVisibility.isEmpty()) {
            return new ArrayList<>(); // no point searching
        }

        // Null Boolean criteria such as docked, assignable, streamAvailable and escalated are
        // copied as-is, leaving the filter to treat null as "either value".
        filter.docked = docked;
        filter.dockController = sanitizeDockController(dockControllerId);
        filter.assignable = assignable;
        filter.streamAvailable = streamAvailable;
        filter.escalated = escalated;
        // Statuses, custom status, locations and dock controller pass through sanitisers; the rest
        // are copied unchanged.
        filter.status = sanitizeStatuses(statuses);
        filter.customStatus = sanitizeCustomStatus(customStatus);
        filter.tvmOnly = tvmOnly;
        filter.charge = charge;
        filter.simStatus = simStatus;
        filter.includeAnonLink = includeAnonLink;
        filter.locations = sanitizeLocation(locations);
        // The list endpoint sets deviceProfileId, which the subscription payload does not carry.
        filter.deviceProfileId = deviceProfileId;
        filter.deviceFilterGroup = deviceGroup;
        filter.unverifiedOnly = unverifiedOnly;
        filter.minLastSeen = minLastSeen;
        filter.maxLastSeen = maxLastSeen;


        // maximumResults may be null and is passed straight to device logic along with the filter.
        List<DeviceController> deviceControllers = deviceLogic().findDevices(filter, maximumResults);

        // Each matching controller becomes a DeviceAdto whose allowed actions are computed for the
        // current visit, not for any searchAs user.
        return createDeviceJson(getLogic(), deviceControllers, detailed, getVisit(), getClientBundle(), includeAnonLink);
    }

    // Returns assignment options for a batch of devices, taking them from the first device's own
    // assign options.
    @POST
    @Path("assignOptions")
    @PssPermissionRequired({PssPermission.RECORDER_ASSIGN_ALL, PssPermission.RECORDER_ASSIGN_OWN, PssPermission.RECORDER_ASSIGN_SUPERVISED})
    @Hidden()
    public AssignDeviceOptionsAdto getBulkAssignOptions(List<DeviceAdto> data) {
        // A null or empty body is rejected, which also guarantees data.get(0) below exists.
        if (data == null || data.isEmpty()) {
            throw noData();
        }

        DeviceAdto first = data.get(0);
        // The whole batch shares the first device's options; no other device is looked up.
        AssignDeviceOptionsAdto options = new DeviceResource(getResourceContext(), first.id, auditLogger).getAssignOptions();

        // If any device's family differs from the first one's, the device profile choices are
        // cleared. A profile list taken from the first device is then not offered for devices of
        // another family.
        if (!data.stream().allMatch(d -> d.deviceType.getDeviceFamily() == first.deviceType.getDeviceFamily())) {
            options.defaultDeviceProfile = null;
            options.deviceProfiles = null;
        }

        return options;
    }

    // Same pattern as getBulkAssignOptions, but returns the first device's vehicle configuration
    // and needs VEHICLE_EDIT.
    @POST
    @Path("vehicle-configuration")
    @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
    @Hidden()
    public VehicleConfigurationAdto getBulkVehicleConfig(List<DeviceAdto> data) {
        if (data == null || data.isEmpty()) {
            throw noData();
        }

        DeviceAdto first = data.get(0);
        VehicleConfigurationAdto options = new DeviceResource(getResourceContext(), first.id, auditLogger).getVehicleConfiguration();

        // Mixed device families clear the profile fields, exactly as for bulk assign options.
        if (!data.stream().allMatch(d -> d.deviceType.getDeviceFamily() == first.deviceType.getDeviceFamily())) {
            options.defaultDeviceProfile = null;
            options.deviceProfiles = null;
        }

        return options;
    }

    // Normalises a custom status match value: null passes through unchanged, otherwise it is
    // lowercased and then passed to StringUtil.trimToNull.
    private String sanitizeCustomStatus(String customStatus) {
        if (customStatus != null) {
            customStatus = StringUtil.trimToNull(customStatus.toLowerCase());
        }

        return customStatus;
    }

    // Request body for subscribe: the same criteria as the GET query parameters, plus frozen,
    // deviceGroups and savedSearchId; feedId and includeAnonLink come from the superclass.
    public static class DevicesSubscriptionAdto extends DeviceResource.DeviceSubscriptionAdto {
        @io.swagger.v3.oas.annotations.media.Schema(description = "Only include devices which have an id, serial number or name matching this value.")
        public List<String> names;
        @Schema(description = "Only include devices which are assigned to this operator. Can be specified multiple times to match against a list of operators.")
        public List<String> operatorNames;
        @Schema(description = "Include devices that have been forgotten.")
        public boolean showForgotten;
        @Schema(description = "Include only devices assigned to the user of this request.")
        public boolean owned;
        @Schema(description = "Include only devices assign to a user that the user of this request supervises.")
        public boolean supervised;
        /**
         * Defaults to true here and in the GET endpoint, so both assigned and unassigned devices
         * are included unless a flag or preset turns one off.
         */
        @Schema(description = "Include devices that have already been assigned.", defaultValue = "true")
        public boolean includeAssigned = true;
        @Schema(description = "Include devices that are unassigned.", defaultValue = "true")
        public boolean includeUnassigned = true;
        /**
         * Null means no assignable restriction; the AVAILABLE_FOR_ASSIGNMENT preset sets it to
         * true.
         */
        @Schema(description = "Only include devices that are assignable/unassignable. Do not provide a value if you want to include both.")
        public Boolean assignable;
        @Schema(description = "Only include devices that are docked/undocked. Do not provide a value if you want to include both.")
        public Boolean docked;
        /**
         * Copied into the DeviceSubscription; a saved search can overwrite it only when its own
         * frozen value is non-null.
         */
        @Schema(description = "Do not include new devices in the subscription result after we have received the first result.")
        public boolean frozen;
        @Schema(description = "ID")
        public String dockControllerId;
        @Schema(description = "Include only devices that have a stream available.")
        public Boolean streamAvailable;
        @Schema(description = "Include only devices that are escalated.")
        public Boolean escalated;
        @Schema(description = "Include only devices that contain this list of statuses.")
        public List<DeviceStatus.SimpleWebStatus> statuses;
        @Schema(description = "Only include devices that contain this custom status message.")
        public String customStatus;
        /**
         * Defaults to true; on a non-central manager subscribe treats remote as wanted regardless
         * of this value.
         */
        @Schema(description = "Include devices that are associated with a known site.")
        public boolean showRemote = true;
        @Schema(description = "Only include devices associated with TVM.")
        public boolean tvmOnly;
        @Schema(description = "Impersonate the search as if you were this user.")
        public String searchAs;
        @Schema(description = "Only include devices with this charge status.")
        public DeviceStatusFilter.ChargeStatusFilter charge;
        @Schema(description = "Only include devices with this sim status.")
        public DeviceStatusFilter.SimStatusFilter simStatus;
        /**
         * Defaults to BW, and subscribe also resets an explicit null back to BW.
         */
        @Schema(description = "Type of device to return.")
        public DeviceStatusFilter.DeviceType type = DeviceStatusFilter.DeviceType.BW;
        @Schema(description = "If true, all details will be provided otherwise only a subset of the details will be provided.", defaultValue = "false")
        public boolean detailed;
        @Schema(description = "Device current location. This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.")
        public List<String> locations;
        @Schema(description = "Device group, such as VB or M500")
        public DeviceStatusFilter.DeviceFilterGroup deviceFilterGroup;
        @Schema(description = "Only include devices which are unverified")
        public boolean unverifiedOnly;
        /**
         * Only subscriptions filter by device group; the list endpoint has no matching parameter.
         */
        @Schema(description = "Only include devices which are assigned to these device groups")
        public List<String> deviceGroups;
        @io.swagger.v3.oas.annotations.media.Schema(description = "Only include devices last seen at least this many hours ago.")
        public Integer minLastSeen;
        @io.swagger.v3.oas.annotations.media.Schema(description = "Only include devices last seen at most this many hours ago.")
        public Integer maxLastSeen;
        /**
         * When set, createFilterFromSavedSearch overwrites most criteria fields with the saved
         * search's values before the filter is built.
         */
        @io.swagger.v3.oas.annotations.media.Schema(description = "ID of the saved search to filter by. If provided, other filters will be ignored.")
        public Long savedSearchId;

        /**
         * Compares every field declared in this class, using == for primitives and enums and
         * Objects.equals for lists, strings and boxed values; inherited fields are not compared.
         */
        @Override
        public boolean equals(Object o) {
            // getClass() equality means an instance of a subclass never equals an instance of this
            // class.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DevicesSubscriptionAdto that = (DevicesSubscriptionAdto) o;
            return showForgotten == that.showForgotten
                    && owned == that.owned
                    && supervised == that.supervised
                    && includeAssigned == that.includeAssigned
                    && includeUnassigned == that.includeUnassigned
                    && frozen == that.frozen
                    && showRemote == that.showRemote
                    && tvmOnly == that.tvmOnly
                    && detailed == that.detailed
                    && unverifiedOnly == that.unverifiedOnly
                    && Objects.equals(names, that.names)
                    && Objects.equals(operatorNames, that.operatorNames)
                    && Objects.equals(assignable, that.assignable)
                    && Objects.equals(docked, that.docked)
                    && Objects.equals(dockControllerId, that.dockControllerId)
                    && Objects.equals(streamAvailable, that.streamAvailable)
                    && Objects.equals(escalated, that.escalated)
                    && Objects.equals(statuses, that.statuses)
                    && Objects.equals(customStatus, that.customStatus)
                    && Objects.equals(searchAs, that.searchAs)
                    && charge == that.charge
                    && simStatus == that.simStatus
                    && type == that.type
                    && Objects.equals(locations, that.locations)
                    && deviceFilterGroup == that.deviceFilterGroup
                    && Objects.equals(deviceGroups, that.deviceGroups)
                    && Objects.equals(minLastSeen, that.minLastSeen)
                    && Objects.equals(maxLastSeen, that.maxLastSeen)
                    && Objects.equals(savedSearchId, that.savedSearchId);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares, so equal instances produce equal hash
            // codes.
            return Objects.hash(names, operatorNames, showForgotten, owned, supervised, includeAssigned, includeUnassigned, assignable, docked, frozen, dockControllerId, streamAvailable, escalated, statuses, customStatus, showRemote, tvmOnly, searchAs, charge, simStatus, type, detailed, locations, deviceFilterGroup, unverifiedOnly, deviceGroups, minLastSeen, maxLastSeen, savedSearchId);
        }
    }

    // Creates a feed subscription instead of returning devices directly; it accepts two more
    // dashboard-view permissions than the class-level list.
    @POST
    @Path("subscribe")
    @PssPermissionRequired({
            PssPermission.RECORDER_VIEW_ALL_ASSIGNED,
            PssPermission.RECORDER_VIEW_OWN,
            PssPermission.RECORDER_VIEW_SUPERVISED,
            PssPermission.RECORDER_VIEW_UNASSIGNED,
            PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN,
            PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED,
            PssPermission.VEHICLE_VIEW
    })
    @Operation(summary = "Creates a subscription request to return a list of devices and all their updates via a feed. The devices will be filtered based on the provided filter data.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "Subscription request created.",
                            content = @Content(
                                    mediaType = "application/json",
                                    array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)))
                    ),
                    @ApiResponse(responseCode = "400", description = "Invalid request"),
                    @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
                    @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            }
    )
    public CreateSubscriptionResponseAdto subscribe(DevicesSubscriptionAdto data) {
        // A missing body is rejected before any saved search is loaded.
        if (data == null) {
            throw noData();
        }

        // Must run first: it overwrites request fields that the anon-link check, the visibility
        // helpers and the filter copy read below.
        createFilterFromSavedSearch(data);

        if (data.includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
            throw forbidden("No permission to retrieve anon links");
        }

        // Explicit null in the JSON body would otherwise reach includeDevices() below.
        if (data.type == null) {
            data.type = DeviceStatusFilter.DeviceType.BW;
        }

        boolean includeDevices = data.type.includeDevices();
        boolean includeVehicles = data.type.includeVehicles();
        // The feed controller is looked up from the request's feedId, and the new subscription is
        // added to it at the end.
        FeedController controller = getFeedController(data.feedId);
        // With searchAs set, forgotten/remote visibility and the owning user follow that user;
        // otherwise the visit's own permissions apply.
        UserPermissionProvider provider = getVisitOrImpersonateUserProvider(data.searchAs);
        // Uses a different resolver than getDevices, one that takes operator names without an
        // error key.
        List<PssUserOrGroup> operators = sanitizeUsersAndGroupsFromNamesWithWildcard(data.operatorNames);
        DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), data.type);
        // Same rule as canShowRemote in getDevices: true on any non-central manager.
        boolean wantRemote = data.showRemote || !getLogic().getSettings().isCentralManager();

        if (includeDevices) {
            filter.deviceVisibility = getPermittedDeviceVisibility(getVisit(), provider,
                    data.owned, data.supervised, data.includeAssigned, data.includeUnassigned, data.showForgotten, wantRemote);
        }

        if (includeVehicles) {
            filter.vehicleVisibility = getPermittedVehicleVisibility(getVisit(), provider,
                    data.owned, data.supervised, data.showForgotten, wantRemote);
        }

        // When neither visibility grants anything, the other criteria are left unset, but the
        // subscription is still created and registered below.
        if (!filter.deviceVisibility.isEmpty() || !filter.vehicleVisibility.isEmpty()) {
            filter.names = sanitizeDeviceName(data.names);
            filter.setOperators(operators);
            filter.docked = data.docked;
            filter.dockController = sanitizeDockController(data.dockControllerId);
            filter.streamAvailable = data.streamAvailable;
            filter.escalated = data.escalated;
            filter.assignable = data.assignable;
            filter.status = sanitizeStatuses(data.statuses);
            filter.customStatus = sanitizeCustomStatus(data.customStatus);
            filter.tvmOnly = data.tvmOnly;
            filter.charge = data.charge;
            filter.simStatus = data.simStatus;
            filter.includeAnonLink = data.includeAnonLink;
            filter.locations = sanitizeLocation(data.locations);
            filter.deviceFilterGroup = data.deviceFilterGroup;
            filter.unverifiedOnly = data.unverifiedOnly;
            // Only the subscription path sanitises and sets deviceGroups.
            filter.deviceGroups = sanitizeDeviceGroups(data.deviceGroups);
            filter.minLastSeen = data.minLastSeen;
            filter.maxLastSeen = data.maxLastSeen;
        }

        // FeedLogicSubscription.create is given a factory that builds the DeviceSubscription from
        // a token. The factory captures this filter, and getVisit(), getLogic() and
        // getClientBundle() are evaluated when the factory runs, not when the lambda is built.
        DeviceSubscription subscription = FeedLogicSubscription.create(
                token -> DeviceSubscription.create(
                        token, controller, data.detailed, filter, data.frozen,
                        getVisit(), getLogic(), getClientBundle(), false));

        // Registration on the feed controller is what makes the subscription deliver results; the
        // caller only receives the id.
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    // Replaces the request's criteria with those of the referenced saved search, then applies the
    // search's status preset on top.
    private void createFilterFromSavedSearch(DevicesSubscriptionAdto data) {
        if (data.savedSearchId != null) {
            // The saved search is read through the saved-search sub-resource, so its lookup rules
            // apply to the id.
            DeviceSavedSearchAdto savedSearch = savedSearch().getSavedSearch(data.savedSearchId);
            DeviceFilterAdto savedSearchFilter = savedSearch.getFilter();

            // These fields are overwritten even when the saved filter leaves them null. Fields not
            // listed, such as owned, supervised, includeAssigned, docked and statuses, keep the
            // request's values unless the preset changes them.
            data.names = savedSearchFilter.getDevices();
            data.operatorNames = savedSearchFilter.getOperators();
            data.locations = savedSearchFilter.getLocations();
            data.customStatus = savedSearchFilter.getCustomStatus();
            data.showForgotten = savedSearchFilter.getShowForgotten();
            data.showRemote = savedSearchFilter.getShowRemote();
            data.unverifiedOnly = savedSearchFilter.getUnverifiedOnly();
            data.charge = savedSearchFilter.getCharge();
            data.simStatus = savedSearchFilter.getSimStatus();
            data.deviceFilterGroup = savedSearchFilter.getDeviceFilterGroup();
            data.deviceGroups = savedSearchFilter.getDeviceGroups();

            // Runs after the copy so the preset's flags and status lists win over the copied
            // values.
            applyStatusPreset(savedSearchFilter.getStatus(), data);

            // A null frozen in the saved search keeps whatever the request asked for.
            if (savedSearchFilter.getFrozen() != null) {
                data.frozen = savedSearchFilter.getFrozen();
            }
        }
    }

    // Computes device visibility as two bit sets, assigned and unassigned. The bits come from the
    // visit's permissions, can be narrowed by the owned/supervised filter, and are paired with the
    // forgotten/remote flags taken from the impersonated provider.
    public static DeviceVisibility getPermittedDeviceVisibility(UserPermissionProvider visit, UserPermissionProvider impersonating, boolean ownedOnly, boolean supervisedOnly, boolean includeAssigned, boolean includeUnassigned, boolean wantForgotten, boolean wantRemote) {
        PermittedDeviceVisibility permittedDeviceVisibility = new PermittedDeviceVisibility();

        // With includeAssigned false, assigned stays 0 whatever the permissions are.
        if (includeAssigned) {
            // View-all sets every bit, so the owned and supervised ORs below add nothing in that
            // case.
            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ALL_ASSIGNED)) {
                // all five visibility bits
                permittedDeviceVisibility.assigned |= 0x1f;
            }

            // Example: a caller with only RECORDER_VIEW_OWN and includeAssigned true gets assigned
            // = 1.
            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_OWN) || PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ON_DASHBOARD_OWN)) {
                // owned bit
                permittedDeviceVisibility.assigned |= 1;
            }
            // Adding supervised view to the example above gives assigned = 1 | 8 = 9.
            if (PssPermissions.has(visit, PssPermission.RECORDER_VIEW_SUPERVISED) || PssPermissions.has(visit, PssPermission.RECORDER_VIEW_ON_DASHBOARD_SUPERVISED)) {
                // supervised bit
                permittedDeviceVisibility.assigned |= 8;
            }
        }

        // Unassigned devices are all-or-nothing: RECORDER_VIEW_UNASSIGNED sets every bit when they
        // are requested.
        if (includeUnassigned && PssPermissions.has(visit, PssPermission.RECORDER_VIEW_UNASSIGNED)) {
            permittedDeviceVisibility.unassigned |= 0x1f;
        }

        // Applied after the permission bits so the user filter can only remove visibility, never
        // add it.
        permittedDeviceVisibility.updateWithUserFilter(ownedOnly, supervisedOnly);

        // A null impersonation falls back to the visit, so callers can pass null when no searchAs
        // is given.
        if (impersonating == null) {
            impersonating = visit;
        }

        // Forgotten and remote each need both the request and the permission of the impersonated
        // user; either missing gives false.
        boolean showForgotten = wantForgotten && PssPermissions.has(impersonating, PssPermission.RECORDER_VIEW_FORGOTTEN);
        boolean showRemote = wantRemote && PssPermissions.has(impersonating, PssPermission.RECORDER_VIEW_REMOTE);

        // The owning user is the impersonated user's logged-in user, and the visibility bit sets
        // themselves come from the visit.
        return new DeviceVisibility(impersonating.getLoggedInUser(), permittedDeviceVisibility.assigned, permittedDeviceVisibility.unassigned, false, showForgotten, showRemote);
    }

    // Vehicle counterpart of getPermittedDeviceVisibility, using VEHICLE_* permissions and no
    // assigned/unassigned request flags.
    public static DeviceVisibility getPermittedVehicleVisibility(UserPermissionProvider visit, UserPermissionProvider impersonating, boolean ownedOnly, boolean supervisedOnly, boolean wantForgotten, boolean wantRemote) {
        PermittedDeviceVisibility permittedVehicleVisibility = new PermittedDeviceVisibility();

        // VEHICLE_VIEW grants every assigned and unassigned bit at once; without it both stay 0.
        if (PssPermissions.has(visit, PssPermission.VEHICLE_VIEW)) {
            permittedVehicleVisibility.assigned |= 0x1f;

            permittedVehicleVisibility.unassigned |= 0x1f;
        }

        // owned or supervised still narrows vehicles: with owned=true, assigned becomes 0x1f & 1 =
        // 1 and unassigned becomes 0.
        permittedVehicleVisibility.updateWithUserFilter(ownedOnly, supervisedOnly);

        if (impersonating == null) {
            impersonating = visit;
        }

        // Vehicles check VEHICLE_VIEW_FORGOTTEN and VEHICLE_VIEW_REMOTE instead of the recorder
        // permissions.
        boolean showForgotten = wantForgotten && PssPermissions.has(impersonating, PssPermission.VEHICLE_VIEW_FORGOTTEN);
        boolean showRemote = wantRemote && PssPermissions.has(impersonating, PssPermission.VEHICLE_VIEW_REMOTE);

        return new DeviceVisibility(impersonating.getLoggedInUser(), permittedVehicleVisibility.assigned, permittedVehicleVisibility.unassigned, false, showForgotten, showRemote);
    }

    // Scratch holder for the two bit sets while a visibility is being computed; it is never
    // returned itself.
    private static class PermittedDeviceVisibility {
        int assigned = 0;
        int unassigned = 0;

        /**
         * Narrows the bits to the owned (1) and/or supervised (8) bits; with neither flag set it
         * changes nothing.
         */
        private void updateWithUserFilter(boolean owned, boolean supervised) {
            if (owned || supervised) {
                int filter = 0;
                if (owned) {
                    filter |= 1;
                }

                if (supervised) {
                    filter |= 8;
                }

                // Example: assigned 0x1f with supervised only gives 0x1f & 8 = 8, while assigned 1
                // with supervised only gives 1 & 8 = 0.
                assigned &= filter;
                unassigned = 0; // no one can be assigned to unassigned devices
            }
        }
    }


    // Maps a saved search's status preset name onto the subscription request. Some presets change
    // assignment or dock flags, others replace the status list outright.
    private static void applyStatusPreset(String statusPreset, DevicesSubscriptionAdto data) {
        // With no preset, the request's own statuses, which the saved search does not overwrite,
        // stay in effect.
        if (statusPreset == null) {
            return; // Preset is not needed. Use SimpleWebStatus statuses defined in the filter.
        }

        switch (statusPreset) {
            // The three ASSIGNED presets drop unassigned devices; the last two also set the owned
            // or supervised filter, which narrows the assigned bits further in the visibility
            // helper.
            case "ASSIGNED":
                data.includeUnassigned = false;
                break;
            case "ASSIGNED_TO_ME":
                data.includeUnassigned = false;
                data.owned = true;
                break;
            case "ASSIGNED_TO_OPERATORS_I_SUPERVISE":
                data.includeUnassigned = false;
                data.supervised = true;
                break;
            // Keeps only unassigned devices that are assignable and docked; includeUnassigned
            // keeps its prior value.
            case "AVAILABLE_FOR_ASSIGNMENT":
                data.includeAssigned = false;
                data.assignable = true;
                data.docked = true;
                break;
            // Flag presets set one Boolean and leave the status list untouched.
            case "DOCKED":
                data.docked = true;
                break;
            case "STREAM_AVAILABLE":
                data.streamAvailable = true;
                break;
            case "ESCALATED":
                data.escalated = true;
                break;
            case "DOWNLOADING":
                // Status presets replace any statuses from the request with a fixed immutable
                // list.
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Downloading);
                break;
            case "READY":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Ready);
                break;
            case "IN_USE":
                // IN_USE matches both the plain and the connected in-use statuses.
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.InUse, DeviceStatus.SimpleWebStatus.InUseConnected);
                break;
            case "OTHER":
                // OTHER groups five statuses into one preset; Unknown is also reachable on its own
                // through UNKNOWN.
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Unavailable,
                        DeviceStatus.SimpleWebStatus.UnconfiguredDevice, DeviceStatus.SimpleWebStatus.Unknown,
                        DeviceStatus.SimpleWebStatus.UpgradeComplete, DeviceStatus.SimpleWebStatus.Busy);
                break;
            case "ERROR":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Error);
                break;
            case "UNKNOWN":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Unknown);
                break;
            case "ALLOCATED_DEVICES":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.Allocated);
                break;
            case "SERVICE_REQUIRED":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.ServiceRequired);
                break;
            case "NEW":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.New);
                break;
            case "ESIM_PROVISIONING":
                // ESIM_PROVISIONING covers all four eSIM provisioning statuses.
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.EsimProvisioning,
                        DeviceStatus.SimpleWebStatus.EsimProvisioningConnected,
                        DeviceStatus.SimpleWebStatus.EsimProvisioningSuccess,
                        DeviceStatus.SimpleWebStatus.EsimProvisioningFail);
                break;
            case "MAINTENANCE_REQUIRED":
                data.statuses = List.of(DeviceStatus.SimpleWebStatus.MaintenanceRequired);
                break;
            // An unrecognised preset name leaves the request unchanged instead of failing the
            // subscription.
            default:
                // Ignore unknown presets.
                break;
        }
    }

    // Converts controllers to DTOs in input order; public and static so code outside this class
    // can build the same JSON.
    public static List<DeviceAdto> createDeviceJson(
            Logic logic, List<DeviceController> deviceControllers, boolean detailed, PssVisit visit, UiBundle.Accessor uiResources, boolean includeAnonLink) {
        // Presized to the input, since exactly one DTO is added per controller.
        List<DeviceAdto> result = new ArrayList<>(deviceControllers.size());
        for (DeviceController controller : deviceControllers) {
            // Allowed actions are worked out per device for the given visit and passed to the DTO
            // as a string.
            DeviceAllowedActions allowedActions = new DeviceAllowedActions(controller, visit);
            // The stream URL is only requested when anon links are wanted; otherwise the DTO gets
            // null.
            String anonLink = includeAnonLink ? logic.streamingLogic().getStreamUrl(controller) : null;
            result.add(DeviceAdto.create(controller, detailed, uiResources, allowedActions.asString(), anonLink));
        }
        return result;
    }

    // Sub-resource locator for device bootstrap endpoints, hidden from the OpenAPI output and
    // created fresh per request.
    @Path("bootstrap")
    @Hidden()
    public DeviceBootstrapResource getBootstrapResource() {
        return new DeviceBootstrapResource(getResourceContext());
    }

    @GET
    @Path("firmwareVersions")
    @Hidden()
    public List<DeviceFirmwareVersionAdto> getFirmwareVersions() {
        // Collecting to a set drops duplicate firmware versions across devices, so the result
        // order is not fixed.
        return getLogic().deviceLogic().getAllDevices().stream()
                .map(d -> d.getDevice().getFirmwareVersion())
                .collect(Collectors.toSet())
                .stream()
                .map(DeviceFirmwareVersionAdto::new)
                .collect(Collectors.toList());
    }

    // Body for the QR code endpoint; only the list of device ids is read.
    public static class DeviceConfigQRCodeRequestAdto {
        @Schema(description = "IDs of devices for which to generate the configuration QR code.")
        public List<String> deviceIds;
    }

    // Always returns a response object: on success qrcode is set, and on a generation failure
    // errorCode is set instead.
    @Path("/download-config-qr-code")
    @POST
    @PssPermissionRequired(PssPermission.VEHICLE_CONFIG_DOWNLOAD)
    @io.swagger.v3.oas.annotations.Operation(summary = "Generates a QR code for the given list of devices.",
            responses = {
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "200",
                            description = "QR code created.",
                            content = @io.swagger.v3.oas.annotations.media.Content(
                                    mediaType = "application/json",
                                    array = @io.swagger.v3.oas.annotations.media.ArraySchema(
                                            schema = @io.swagger.v3.oas.annotations.media.Schema(implementation = DeviceConfigQRCodeResponseAdto.class)))
                    ),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "400", description = "Invalid request"),
                    @io.swagger.v3.oas.annotations.responses.ApiResponse(responseCode = "404", description = "Feature not available")
            })
    public DeviceConfigQRCodeResponseAdto downloadDeviceConfigurationQRCode(DeviceConfigQRCodeRequestAdto request) {
        DeviceConfigQRCodeResponseAdto qrCodeResponse = new DeviceConfigQRCodeResponseAdto();
        try {
            // The audit session is passed so the generation can be audited against the current
            // caller.
            qrCodeResponse.qrcode = getLogic().deviceLogic().generateM500EConfigurationQRCode(request.deviceIds, getAuditSession());
        } catch (M500EConfigGenerationException e) {
            // The exception is turned into an error code in the normal response rather than an
            // HTTP error, and qrcode stays unset.
            qrCodeResponse.errorCode = e.getExceptionReason();
        }

        return qrCodeResponse;
    }
}
