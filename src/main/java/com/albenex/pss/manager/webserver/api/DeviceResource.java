/*
 * Serves the REST endpoints that act on one device, the one identified by the did held in
 * BaseDeviceResource. Almost every endpoint first fetches DeviceAllowedActions and checks it in a
 * fixed order. A failed visibility check gives 404, a failed allow* check (is the caller
 * permitted) gives 403, and a failed can* check (is the device in a state for it) throws
 * PssWebApplicationException with an error key. Only then does the endpoint hand the work to the
 * DeviceController or to the device logic reached through getLogic(). Database lookups run inside
 * try-with-resources PssHibernateThreadContext blocks, and configureDevice is the one endpoint
 * that commits its own writes. The public static helpers take a PssResource and never use instance
 * state, and the RATF endpoints answer through a suspended AsyncResponse that is resumed from a
 * future.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.device.AssignDeviceIntent;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceStreamAvailability;
import com.albenex.pss.manager.logic.device.DeviceUpdateBatch;
import com.albenex.pss.manager.logic.device.M500EConfigGenerationException;
import com.albenex.pss.manager.logic.device.M500MinConfigGenerationException;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.systeminfo.SystemInfoProvider;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.webserver.api.dto.AssignDeviceOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceConfigQRCodeResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceIssueAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceIssueResolutionAdo;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.FactoryResetAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoLocationAdto;
import com.albenex.pss.manager.webserver.api.dto.ProvisionESimOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfCreateRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfIntervalAdto;
import com.albenex.pss.manager.webserver.api.dto.RatfResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.StaticIpAddressConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.VehicleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiProfileNameAdto;
import com.albenex.pss.manager.webserver.api.feed.DeviceSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.cxf.jaxrs.model.wadl.Description;

import static com.albenex.pss.manager.model.DeviceAssignmentMode.ALLOCATED;
import static com.albenex.pss.util.ObjectUtil.areEqual;
import static com.albenex.pss.util.StringUtil.trimToNull;
import static jakarta.ws.rs.core.Response.Status.FORBIDDEN;
import static jakarta.ws.rs.core.Response.Status.NOT_FOUND;
import static jakarta.ws.rs.core.Response.Status.NOT_IMPLEMENTED;

// these are "per device" API calls, acting on the device identified by this resource
@SecurityRequirements({@SecurityRequirement(name = "Api-Key-Basic"), @SecurityRequirement(name = "Api-Key-Digest")})
public class DeviceResource extends BaseDeviceResource {

  // Logger for the failures this resource handles itself: unexpected factory-reset errors, ignored
  // WiFi profile IDs, config download and QR generation problems, and RATF checks that fail for no
  // known reason.
  private static final Log LOG = Log.makeLog();

  // Used to write audit entries directly for device configuration, forced unassignment, clearing a
  // serial and RATF requests; most other endpoints instead pass getAuditSession() to the
  // controller call that does the work.
  private final AuditLogger auditLogger;

  // The device ID goes to the base class, which resolves the controller and allowed actions for
  // every endpoint; the audit logger is injected alongside it.
  public DeviceResource(PssResourceContext ctxt, String did, AuditLogger auditLogger) {
    super(ctxt, did);
    this.auditLogger = auditLogger;
  }

  // Returns the device DTO, adding an anonymous stream URL only when includeAnonLink is set. The
  // visibility check comes before the anon-link permission check, so a device the caller cannot
  // see gives 404 even when includeAnonLink is requested.
  @GET
  @PssPermissionRequired(anon = true, value = { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED, PssPermission.VEHICLE_VIEW })
  @Operation(summary = "Fetches information about an individual device.", responses = {
      @ApiResponse(responseCode = "200", description = "Device details have successfully been fetched.", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = DeviceAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found"),
      @ApiResponse(responseCode = "408", description = "Device fetch took longer than max allowed time.")})
  public DeviceAdto getDevice(@QueryParam("includeAnonLink") @Parameter(description = "Includes an anonymous video streaming URL in the response.") boolean includeAnonLink) {

    // The allowed actions are fetched once and used twice: for the visibility check and as the
    // actions string embedded in the response.
    var actions = getAllowedActions();
    if (!actions.isVisible()) throw new WebApplicationException(NOT_FOUND);

    String anonLink = null;

    if (includeAnonLink) {

      // The anon-link permission is checked against the visit, separately from the endpoint's own
      // permission list, so a caller may view the device but still get 403 for the link.
      if (!hasPermission(PssPermission.VIEW_ANON_LINKS, getVisit())) {
        throw forbidden("No permission to retrieve anon links");
      }

      // The stream URL is only built on request; otherwise anonLink stays null and the DTO is
      // created without it.
      anonLink = getLogic().streamingLogic().getStreamUrl(getDeviceController());
    }

    return DeviceAdto.create(getDeviceController(), true, getClientBundle(), actions.asString(), anonLink);
  }

  // Applies a full device DTO and changes only the fields whose values differ from the device's.
  // Each change is gated by its own DeviceAllowedActions check, and all changes run inside one
  // update batch and one committed outer context. The response is then rebuilt from freshly
  // computed allowed actions.
  @PUT
  @PssPermissionRequired({
      PssPermission.RECORDER_CONFIGURE_NAME,
      PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS,
      PssPermission.RECORDER_SET_SERVICE_REQUIRED,
      PssPermission.RECORDER_CLEAR_SERVICE_REQUIRED,
      PssPermission.RECORDER_CONFIGURE_AUTO_UPGRADE,
      PssPermission.RECORDER_CONFIGURE_IP,
      PssPermission.RECORDER_CONFIGURE_TOUCH_ASSIGN,
      PssPermission.RECORDER_CONFIGURE_FORCE_UNASSIGN
  })
  @Operation(summary = "Configures the device details.", responses = {
      @ApiResponse(responseCode = "200", description = "Device configuration updated.", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = DeviceAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public DeviceAdto configureDevice(DeviceAdto adto) {

    // A missing body is rejected before any device lookup or permission check.
    if (adto == null) throw noData();

    var actions = getAllowedActions();
    if (!actions.isVisible()) throw new WebApplicationException(NOT_FOUND);
    if (!actions.canConfigure()) throw new WebApplicationException(FORBIDDEN);

    // BooleanUtils.isTrue treats null as false, so omitting clearAssignedOperator never unassigns
    // anyone.
    boolean clearAssignedOperator = BooleanUtils.isTrue(adto.clearAssignedOperator);
    if (clearAssignedOperator) {
      // The two checks split the failure modes: allowClearAssignedOperator failing means no
      // permission (403), while canClearAssignedOperator(false) failing means the device's current
      // state blocks it and yields an error key.
      if (!actions.allowClearAssignedOperator()) throw new WebApplicationException(FORBIDDEN);
      if (!actions.canClearAssignedOperator(false)) throw new PssWebApplicationException("errorUnableToClearAssignedOperator");
    }

    // Both texts are checked before anything is written: the name must be present and at most 40
    // characters, and the custom status may be absent but otherwise has the same 40-character
    // limit.
    validateMandatoryStringField(adto.name, "name", 40);
    validateOptionalStringField(adto.customStatus, "custom status", 40);

    DeviceController dc = getDeviceController();

    // hasStaticIp has three meanings: null leaves the static IP untouched, true builds a config
    // from staticIpConfig, and false yields a null config, which clears the setting at the later
    // comparison.
    boolean updateStaticIp = adto.hasStaticIp != null;

    StaticIpAddressConfig staticIpAddressConfig = updateStaticIp && adto.hasStaticIp ? getStaticIpAddressConfigFromAdto(adto.staticIpConfig) : null;

    // A missing serviceRequired counts as false. If the device is currently flagged and the field
    // is omitted, the flag differs and the request needs canClearServiceRequiredStatus.
    boolean serviceRequired = BooleanUtils.isTrue(adto.serviceRequired);

    // The outer context is opened writable and the batch is nested inside it, so the batch closes
    // before ctxt.commit() runs. Any exception thrown inside the batch skips the commit.
    try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
      try (DeviceUpdateBatch batch = dc.startSynchronousPersistUpdateBatch()) {

        // The configure audit entry is logged once, before the field comparisons, whether or not
        // any field ends up changing.
        auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedDevice(dc.getDevice()).withLocation(dc.getAuditLocation()), AuditTemplateType.DEVICE_CONFIGURE, adto.name);

        // Fields are compared with their current values, so resending an unchanged name succeeds
        // even for a caller who lacks rename permission.
        if (!areEqual(dc.getShortId(), adto.name)) {
          if (!actions.canEditDeviceName()) throw new PssWebApplicationException("errorUnableUpdateDeviceName");
          dc.changeShortId(adto.name);
        }
        if (!areEqual(dc.getNotes(), adto.customStatus)) {
          if (!actions.canEditDeviceNotes()) throw new PssWebApplicationException("errorUnableUpdateDeviceCustomStatus");
          // An empty custom status is stored as null. The comparison above uses the raw value, so
          // sending "" for a device with no notes still counts as a change and needs
          // canEditDeviceNotes.
          dc.setNotes(StringUtil.isEmpty(adto.customStatus) ? null : adto.customStatus);
        }
        if (dc.isServiceRequired() != serviceRequired) {
          // Setting the flag needs canSetServiceRequiredStatus and clearing it needs
          // canClearServiceRequiredStatus; either missing permission rejects the request with the
          // same error key.
          if (!((serviceRequired && actions.canSetServiceRequiredStatus()) || (!serviceRequired && actions.canClearServiceRequiredStatus())))
            throw new PssWebApplicationException("errorUnableUpdateDeviceServiceRequired");
          dc.setServiceRequired(serviceRequired, getAuditSession());
        }
        // touchAssign is unboxed here, so the request must carry it; a null value throws
        // NullPointerException.
        if (dc.getTouchAssignEnabled() != adto.touchAssign.booleanValue()) {
          if (!actions.canEditTouchAssign()) throw new PssWebApplicationException("errorUnableUpdateDeviceTouchAssign");
          dc.setTouchAssignEnabled(adto.touchAssign);
        }
        var currentTarget = dc.getFirmwareAutoUpgradeTarget();
        // The current target is reduced to its database ID so it can be compared with the
        // requested autoUpgradeTarget ID. For example, enabled with target 5 versus a request for
        // enabled with target null counts as a change.
        Long currentTargetId = currentTarget == null ? null : currentTarget.getId();
        if (dc.isFirmwareAutoUpgradeEnabled() != adto.autoUpgrade || !areEqual(currentTargetId, adto.autoUpgradeTarget)) {
          if (!actions.canEditAutoUpgrade()) throw new PssWebApplicationException("errorUnableUpdateDeviceAutoUpgrade");
          // The target is chosen in three ways. Disabling always clears it. A caller who may
          // select images gets either no specific image (null ID) or the looked-up image, and a
          // missing or deleted image gives 400. A caller who may not select keeps the current
          // target, so they can only toggle the flag.
          DeviceImage target = null;
          if (!adto.autoUpgrade) {
            // auto upgrade disabled, so no target
          } else if (actions.canSelectAutoUpgradeImage()) {
            if (adto.autoUpgradeTarget == null) {
              // no specific image selected
            } else {
              target = ctxt.db.deviceImages.getById(adto.autoUpgradeTarget);
              if (target == null || target.isDeleted()) throw badRequest("Invalid device image");
            }
          } else {
            target = currentTarget;
          }
          dc.updateFirmwareAutoUpgrade(adto.autoUpgrade, target);
        }
        // The static IP is only compared and written when hasStaticIp was present in the request.
        if (updateStaticIp && !areEqual(dc.getStaticIpAddressConfig(), staticIpAddressConfig)) {
          if (!actions.canEditStaticIP()) throw new PssWebApplicationException("errorUnableUpdateDeviceStaticIp");
          dc.setStaticIpAddressConfig(staticIpAddressConfig);
        }

        // Forced unassignment is audited with the cleared operator's username before it happens.
        // If no operator is assigned, nothing is logged or changed beyond the checks at the top.
        if (clearAssignedOperator) {
          PssUserOrGroup clearedOperator = dc.getAssignedOperator();
          if (clearedOperator != null) {
            auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedDevice(dc.getDevice()).withLocation(dc.getAuditLocation()), AuditTemplateType.DEVICE_FORCE_UNASSIGN, clearedOperator.getUsername());
            dc.forceUnassignOperator();
          }
        }
      }

      // This commit is the only one in the method and runs after the batch has closed.
      ctxt.commit();
    }
    // Allowed actions are recomputed because the changes just committed can alter them; the
    // response reflects the device after the update.
    actions = getAllowedActions();
    return DeviceAdto.create(getDeviceController(), true, getClientBundle(), actions.asString(), null);
  }

  // Copies the five address fields one for one into a new StaticIpAddressConfig without validating
  // them.
  public static StaticIpAddressConfig getStaticIpAddressConfigFromAdto(StaticIpAddressConfigAdto adto) {
    StaticIpAddressConfig staticIpAddressConfig = new StaticIpAddressConfig();
    staticIpAddressConfig.setIp(adto.ip);
    staticIpAddressConfig.setMask(adto.mask);
    staticIpAddressConfig.setGateway(adto.gateway);
    staticIpAddressConfig.setDnsServer1(adto.dnsServer1);
    staticIpAddressConfig.setDnsServer2(adto.dnsServer2);
    return staticIpAddressConfig;
  }

  // Requests a factory reset of a connected device. The checks run in this order: visibility
  // (404), remote device (error key), permission (403), connection, then device readiness.
  @POST
  @PssPermissionRequired(PssPermission.RECORDER_RESET)
  @Path("factoryReset")
  @Operation(summary = "Factory resets the device back to the default factory settings.", responses = {
      @ApiResponse(responseCode = "200", description = "The factory reset is currently being processed by the device"),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void factoryReset(FactoryResetAdto adto) {

    // A missing body is replaced by a FactoryResetAdto built with false, and its eSimDeletion
    // value is what the reset request receives.
    if (adto == null) adto = new FactoryResetAdto(false);

    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.isVisible()) throw new WebApplicationException(NOT_FOUND);

    DeviceController dc = getDeviceController();
    if (dc.isRemote()) throw new PssWebApplicationException("errorDeviceIsRemote");

    if (!actions.allowFactoryReset()) throw new WebApplicationException(FORBIDDEN);

    if (!dc.isConnected()) throw new PssWebApplicationException("errorDeviceResetNotConnected");
    if (!actions.canFactoryReset()) throw new PssWebApplicationException("errorDeviceResetNotPossible");

    // Only java.lang.Error is caught here; it is logged with the device ID and reported as an
    // error key, while runtime exceptions propagate unchanged.
    try {
      dc.requestFactoryReset(adto.eSimDeletion, getAuditSession());
    } catch (Error err) {
      LOG.error(err, "Error factory resetting device %s", did);
      throw new PssWebApplicationException("errorDeviceResetUnexpectedError");
    }
  }

  // Starts a firmware upgrade to either the default image for the device's hardware or an
  // explicitly chosen image. The device must be docked, not just connected, and the permission
  // check comes before the null-body check, so an unauthorised caller gets 403 even with an empty
  // body.
  @POST
  @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
  @Path("upgrade")
  @Operation(summary = "Upgrades the device to the default firmware if selected or the specified firmware", responses = {
      @ApiResponse(responseCode = "200", description = "Devices"),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void upgradeDevice(UpgradeRequestAdto data) {

    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.isVisible()) throw new WebApplicationException(NOT_FOUND);

    if (!actions.allowUpgrade()) throw new WebApplicationException(FORBIDDEN);
    if (data == null) throw noData();

    DeviceController dc = getDeviceController();
    if (dc.isRemote()) throw new PssWebApplicationException("errorDeviceIsRemote");

    if (!dc.isDocked()) throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
    if (!actions.canUpgrade()) throw new PssWebApplicationException("errorUpgradeDeviceNotReady");

    DeviceImageFile image;
    DeviceImageHwRequirements hwReqs = getDeviceController().getDeviceImageHwRequirements();
    // The default image is resolved even when a specific image is requested, because it also
    // decides the auto-upgrade handling below.
    DeviceImage defaultImage = getLogic().deviceLogic().images().getDefaultDeviceImage(hwReqs);

    if (data.useDefault) {
      if (defaultImage == null) throw new PssWebApplicationException("errorUpgradeDeviceNoDefaultImage");
      image = DeviceImagesResource.getDeviceImageFile(getLogic(), defaultImage.getId());
    } else {
      image = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);
    }

    try {
      // Picking an image other than the default turns auto-upgrade off and clears its target
      // before the upgrade is requested. When the default is chosen, or no default exists, the
      // auto-upgrade setting is left as it is.
      boolean enableAutoUpgrade = defaultImage == null || StringUtil.areEqual(defaultImage.getImageId(), image.getId());
      if (!enableAutoUpgrade)
        dc.updateFirmwareAutoUpgrade(enableAutoUpgrade, null);
      // The callback passed here does nothing.
      dc.requestFirmwareUpgrade(image, false, () -> {
      }, getAuditSession());
    } catch (DeviceUpgradeError.DeviceUpgradeException e) {
      // Three upgrade errors get their own keys; every other DeviceUpgradeError value is reported
      // as the device not being idle.
      switch (e.error) {
        case DeviceIncompatibleImage -> throw new PssWebApplicationException("errorUpgradeDeviceIncompatibleImage");
        case DeviceDowngradeNotAllowed -> throw new PssWebApplicationException("errorUpgradeDeviceDowngradeNotAllowed");
        case DeviceUpgradeNotAllowed -> throw new PssWebApplicationException("errorUpgradeDeviceUpgradeNotAllowed");
        default -> throw new PssWebApplicationException("errorUpgradeDeviceNotIdle");
      }
    }
  }

  // Lists the firmware images this device may move to. Vehicles get every m500 image from the
  // database, without hardware filtering or downgrade flags. Other devices get the images
  // compatible with their hardware, and each one is flagged when it is older than the installed
  // firmware.
  @GET
  @Path("compatibleImages")
  @PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
  @Operation(summary = "Fetches a list of compatible firmware images that this device can be upgraded to", responses = {
      @ApiResponse(responseCode = "200", description = "Fetched the list of compatible firmware images that the device can upgrade to", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = DeviceImageAdto[].class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public List<DeviceImageAdto> getCompatibleImages() {
    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.isVisible()) throw new WebApplicationException(NOT_FOUND);
    if (!actions.allowUpgrade()) throw new WebApplicationException(FORBIDDEN);

    DeviceController dc = getDeviceController();
    if (dc.isVehicle()) {
      // for vehicles, this API is allowed and will return all m500 images
      try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
        // The stream is mapped to DTOs and collected before the read-only context closes.
        return ctxt.db.deviceImages.getImages(false, DeviceImage.DeviceImageType.m500, null).stream().map(DeviceImageAdto::new).toList();
      }
    }

    DeviceImageHwRequirements hwRequirements = dc.getDeviceImageHwRequirements();

    List<DeviceImageAdto> images = getLogic().deviceLogic().images().getCompatibleDeviceImages(hwRequirements).stream().map(DeviceImageAdto::new).toList();

    String currentVersion = dc.getFirmwareVersion();

    // Downgrade flags are only computed when the device reports a firmware version that passes
    // validation. Images whose bare version does not validate keep their flag unchanged.
    if (currentVersion != null && DeviceImageLogic.isValidFirmwareVersion(currentVersion)) {
      for (DeviceImageAdto image : images) {
        String version = DeviceImage.getBareSoftwareVersion(image.imageVersion);
        if (!DeviceImageLogic.isValidFirmwareVersion(version))
          continue;
        // The flag is true when isNewerFirmwareVersion ranks the device's current version above
        // the image's version, meaning that installing the image would be a downgrade.
        image.showDowngradeWarning = DeviceImageLogic.isNewerFirmwareVersion(currentVersion, version);
      }
    }
    return images;
  }

  // Returns the assignment options for this device using its capabilities and whether it is
  // connected over WiFi. Only allowAssign is checked; there is no separate visibility check.
  @GET
  @Path("assignOptions")
  @PssPermissionRequired({
      PssPermission.RECORDER_ASSIGN_ALL,
      PssPermission.RECORDER_ASSIGN_OWN,
      PssPermission.RECORDER_ASSIGN_SUPERVISED})
  @Operation(summary = "Fetches the default device assignment options for this device as well as a list of compatible device profiles and WiFi profiles.", responses = {
      @ApiResponse(responseCode = "200", description = "Fetched the assignment options.", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = AssignDeviceOptionsAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public AssignDeviceOptionsAdto getAssignOptions() {
    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.allowAssign()) throw new WebApplicationException(FORBIDDEN);
    DeviceController dc = getDeviceController();
    return getAssignOptions(this, dc.getCapabilities(), dc.isConnectedOverWifi());
  }

  // Response of the user assign options endpoint: the suggested profile, any device that holds the
  // user's pairing mutex, and whether the user has personal WiFi networks.
  public static class UserAssignDeviceOptionsAdto {

    @Schema(description = "Name of the default device profile for the user.")
    public DeviceProfileNameAdto defaultDeviceProfile;

    @Schema(description = "If this field is blank, the paired peripherals will be available when the device is assigned.")
    public String pairingMutexOwner;

    @Schema(description = "Flag indicating that the user has user-specific WiFi networks available.")
    public boolean userHasWifiNetworks;

  }

  // Resolves the named user as the operator and reports the default profile for that user and this
  // device's family, the device holding their pairing mutex, and whether they have WiFi networks.
  // Operator resolution throws an error key if the name is missing, if it names a group, or if the
  // user cannot be assigned or cannot operate devices.
  @GET
  @Path("userAssignOptions")
  @PssPermissionRequired({
      PssPermission.RECORDER_ASSIGN_ALL,
      PssPermission.RECORDER_ASSIGN_OWN,
      PssPermission.RECORDER_ASSIGN_SUPERVISED})
  @Operation(summary = "Fetches the user's preferred device assignment options.", responses = {
      @ApiResponse(responseCode = "200", description = "Fetched the user's preferred device assignment options.", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = UserAssignDeviceOptionsAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public UserAssignDeviceOptionsAdto getUserAssignOptions(@QueryParam("user") String userName) {
    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.allowAssign()) throw new WebApplicationException(FORBIDDEN);

    Logic logic = getLogic();
    DeviceController dc = getDeviceController();

    UserAssignDeviceOptionsAdto result = new UserAssignDeviceOptionsAdto();
    // The query name is wrapped as a USER-type name DTO with no ID, so the operator is looked up
    // by name only.
    UserNameAdto userNameAdto = new UserNameAdto(null, PssUserType.USER, userName, null, null);
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      PssUserOrGroup operator = getDeviceAssignOperator(logic, this, actions, userNameAdto);
      DeviceProfile defaultProfile = logic.deviceLogic().selectDefaultProfile(operator, dc.getCapabilities().getFamily(), false);
      result.defaultDeviceProfile = DeviceProfileNameAdto.fromProfile(defaultProfile);
      // Looks for a device that holds the operator's pairing mutex, passing this device as well.
      // When one is found, its short ID is reported, and a blank field means the peripherals are
      // free.
      DeviceController macOwner = logic.deviceLogic().findDeviceWithOperatorPairingMutex(operator.getId(), dc);
      if (macOwner != null)
        result.pairingMutexOwner = macOwner.getShortId();
      result.userHasWifiNetworks = !operator.getWifiNetworks().isEmpty();
    }
    return result;
  }

  // Decides whether the caller may only assign devices to themselves. RECORDER_ASSIGN_ALL gives
  // false. RECORDER_ASSIGN_SUPERVISED gives false only when the authenticated user exists and has
  // supervisees. Every other case gives true, including supervised permission with no supervisees.
  public static boolean canOnlyAssignToSelf(PssResource resource) {
    if (resource.hasPermission(PssPermission.RECORDER_ASSIGN_ALL)) return false;
    if (resource.hasPermission(PssPermission.RECORDER_ASSIGN_SUPERVISED)) {
      if (resource.getAuthenticatedUser() != null && resource.getAuthenticatedUser().hasSupervisees()) {
        return false;
      }
    }
    return true;
  }

  // Builds assignment options shared by the per-device endpoint and any caller holding a
  // PssResource and capabilities. Self-only callers get their own user as a fixed operator, while
  // others get an editable operator field. Modes depend on the family, WiFi connection and
  // permissions. Profiles are always listed, and WiFi profiles only for devices with WiFi.
  public static AssignDeviceOptionsAdto getAssignOptions(PssResource resource, DeviceCapabilities device, boolean isConnectedOverWifi) {
    AssignDeviceOptionsAdto result = new AssignDeviceOptionsAdto();
    // Both lists start empty, so a device without WiFi returns an empty WiFi list rather than
    // null.
    result.deviceProfiles = new ArrayList<>();
    result.wifiProfiles = new ArrayList<>();
    try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
      if (canOnlyAssignToSelf(resource)) {
        result.operator = UserNameAdto.convert(resource.getLoggedInPssUser());
      } else {
        result.operatorEditable = true;
      }
      result.assignmentModes = getSupportedAssignmentModes(device.getFamily(), resource.getVisit(), isConnectedOverWifi);
      // set default device assignment mode
      result.assignmentMode = getDefaultDeviceAssignmentModeOrJustFirst(resource, result.assignmentModes);
      result.profileEditable = resource.hasPermission(PssPermission.RECORDER_SELECT_DEVICE_PROFILE);
      getAvailableDeviceProfiles(resource, device, ctxt, result);
      if (device.hasWifi()) {
        // WiFi profile editing is gated by the same device-profile selection permission as profile
        // editing.
        result.wifiProfileEditable = resource.hasPermission(PssPermission.RECORDER_SELECT_DEVICE_PROFILE);
        getAvailableWifiProfiles(ctxt, resource.getLogic().getDefaultWifiProfile(), result, null);
      }
    }
    return result;
  }

  /**
   * Get the default device assignment mode from settings if it is supported as determined by assignmentModes. If
   * it is unsupported, return the first mode in assignmentModes; if assignmentModes is empty, the settings default is
   * returned unchanged.
   *
   * @param resource       For which to get the default device assignment mode
   * @param assignmentModes The supported assignment mode for a given device.
   * @return The default device assignment mode from settings if it is supported as determined by assignmentModes,
   * otherwise the first mode in assignmentModes.
   */
  private static DeviceAssignmentMode getDefaultDeviceAssignmentModeOrJustFirst(PssResource resource, Set<DeviceAssignmentMode> assignmentModes) {

    DeviceAssignmentMode defaultDeviceAssignmentMode = resource.getLogic().getSettings().getDefaultDeviceAssignmentMode();
    // The settings default is kept when the set is empty or contains it. Otherwise the first
    // supported mode in DeviceAssignmentMode declaration order is used, since EnumSet iterates in
    // that order. For example, a WiFi-connected device loses ALLOCATED, so a settings default of
    // ALLOCATED falls back to the first remaining mode.
    if (!assignmentModes.isEmpty() && !assignmentModes.contains(defaultDeviceAssignmentMode)) {
      //fallback on the first supported mode
      defaultDeviceAssignmentMode = assignmentModes.stream().findFirst().orElseThrow(); // can't throw as assignmentModes is not empty
    }
    return defaultDeviceAssignmentMode;
  }

  private static Set<DeviceAssignmentMode> getSupportedAssignmentModes(DeviceProfileFamily profileFamily, UserPermissionProvider permissionProvider, boolean isConnectedOverWifi) {
    // Each branch creates a new mutable EnumSet, so the removals below never affect another call.
    var modes = switch (profileFamily) {
      // Device does not support assignment at all
      case M500, M500E -> EnumSet.noneOf(DeviceAssignmentMode.class);
      // Device does not support assignment mode choice and must always permanently assign
      case V700, SVX -> EnumSet.of(DeviceAssignmentMode.PERMANENT);
      default -> EnumSet.allOf(DeviceAssignmentMode.class);
    };

    // A WiFi-connected device loses ALLOCATED regardless of the caller's permissions.
    if (isConnectedOverWifi) {
      modes.remove(DeviceAssignmentMode.ALLOCATED);
    }
    // Each manual-assign permission removes one mode when missing. A V700 starts with only
    // PERMANENT, so a caller without RECORDER_MANUAL_ASSIGN_PERMANENT ends up with no modes at
    // all.
    if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_SINGLE))
      modes.remove(DeviceAssignmentMode.SINGLE);
    if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_PERMANENT))
      modes.remove(DeviceAssignmentMode.PERMANENT);
    if (!permissionProvider.hasPermission(PssPermission.RECORDER_MANUAL_ASSIGN_ALLOCATE))
      modes.remove(DeviceAssignmentMode.ALLOCATED);
    return modes;
  }

  // Lists every profile of the device's family. The default is chosen for the logged-in user only
  // when they can only assign to themselves; otherwise no operator is passed, so the selection
  // does not depend on a particular user.
  private static void getAvailableDeviceProfiles(PssResource resource, DeviceCapabilities device, PssHibernateThreadContext ctxt, AssignDeviceOptionsAdto result) {
    for (DeviceProfile profile : ctxt.db.deviceProfiles.getProfilesByFamily(device.getFamily())) {
      result.deviceProfiles.add(new DeviceProfileNameAdto(profile));
    }
    DeviceProfile defaultProfile = resource.getLogic().deviceLogic().selectDefaultProfile(canOnlyAssignToSelf(resource) ? resource.getLoggedInPssUser() : null, device.getFamily(), false);
    result.defaultDeviceProfile = DeviceProfileNameAdto.fromProfile(defaultProfile);
  }

  // Rebuilds the WiFi list and default from scratch, with a null filter including every profile.
  // The default DTO is set only when the default profile passes the filter and is equal to a
  // listed profile. Sorting by lower-cased name happens after the loop, and defaultWifiProfile
  // points to the same DTO object, so it stays valid after sorting.
  private static void getAvailableWifiProfiles(PssHibernateThreadContext ctxt, WifiProfile defaultProfile, AssignDeviceOptionsAdto result, Predicate<WifiProfile> filter) {
    result.wifiProfiles = new ArrayList<>();
    result.defaultWifiProfile = null;
    for (WifiProfile profile : ctxt.db.wifiProfiles.findAll()) {
      if (filter != null) {
        if (!filter.test(profile))
          continue;
      }
      WifiProfileNameAdto p = new WifiProfileNameAdto(profile);
      result.wifiProfiles.add(p);
      if (profile.equals(defaultProfile))
        result.defaultWifiProfile = p;
    }
    result.wifiProfiles.sort(Comparator.comparing(p -> p.name.toLowerCase()));
  }

  // Request body of the assign endpoint. A null assignmentMode is filled in by the endpoint, and
  // null profile IDs mean the operator's defaults.
  public static class AssignOperatorAdto {

    @Schema(implementation = UserNameAdto.class, description = "Operator device is to be assigned to")
    public UserNameAdto operator;

    @Schema(description = "Database ID of the device profile the device will use for this assignment. Assignment uses the default profile if this field is null")
    public Long deviceProfileId;

    @Schema(description = "Database ID of the WiFi profile the device will use for this assignment. Assignment uses the default profile if this field is null")
    public Long wifiProfileId;

    @Schema(description = "Assignment mode device will use for this assignment")
    public DeviceAssignmentMode assignmentMode;

    @Schema(description = "Whether the device will use Bluetooth LE for this assignment")
    public boolean bleAssignEnabled;

    @Hidden
    public String serialNumber;

    @Hidden
    public boolean autoReassign;
  }

  // Assigns the device to an operator with a device profile, a WiFi profile and a mode. The steps
  // run in order: default the mode, check permission for assignment and mode, check whether the
  // device is remote, check unassigned-recording rules, check service status, reserve a licence,
  // resolve the operator and profiles, and assign.
  @POST
  @Path("assign")
  @PssPermissionRequired({
      PssPermission.RECORDER_ASSIGN_ALL,
      PssPermission.RECORDER_ASSIGN_OWN,
      PssPermission.RECORDER_ASSIGN_SUPERVISED})
  @Operation(summary = "Assigns the device to the specified operator ", responses = {
      @ApiResponse(responseCode = "200", description = "Device assignment has been requested for the specified device."),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void assign(AssignOperatorAdto data) {
    if (data == null) throw noData();

    // without an explicit mode, auto-reassign requests are permanent and all others single
    if (data.assignmentMode == null)
      data.assignmentMode = data.autoReassign ? DeviceAssignmentMode.PERMANENT : DeviceAssignmentMode.SINGLE;

    DeviceAllowedActions actions = getAllowedActions();
    // The mode check uses the mode after defaulting, so a request without a mode is checked
    // against SINGLE, or PERMANENT when autoReassign is set.
    if (!actions.allowAssign() || !actions.allowAssignMode(data.assignmentMode)) throw new WebApplicationException(FORBIDDEN);

    // The trace is keyed by the operator name when one was sent and by "assign" otherwise; the
    // span is handed on to assignDeviceOperator.
    try (TraceSpan span = getLogic().traceRecorder(data.operator != null ? data.operator.name : "assign").startSpan("DeviceResource.assign")) {

      DeviceController controller = getDeviceController();
      if (controller.isRemote()) throw new PssWebApplicationException("errorDeviceIsRemote");

      // if unassigned recording is disabled, then allocated devices can only be assigned in allocated mode
      if (!getLogic().getSettings().get().isUnassignedRecordingEnabled() && (!controller.isAssignableIgnoringAllocation(null) || (data.assignmentMode != ALLOCATED && controller.isAllocated()))) {
        if (controller.getAssignedOperator() != null) throw new PssWebApplicationException("errorDeviceAlreadyAssigned");
        throw new PssWebApplicationException("errorDeviceNotAssignable");
      }
      if (controller.isServiceRequired()) {
        throw new PssWebApplicationException("errorDeviceNotAssignableServiceRequired");
      }

      // A null intent means no licence is available. A non-null intent must be either passed to
      // assignDeviceOperator or closed, which the finally block below guarantees.
      AssignDeviceIntent adi = getLogic().deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(controller);
      if (adi == null) {
        throw new PssWebApplicationException("errorDeviceNoAssignLicence");
      }

      try {
        final PssUserOrGroup operator;
        final DeviceProfile deviceProfile;
        final WifiProfile wifiProfile;
        WifiProfile defaultWifiProfile = null;
        final DeviceProfile defaultDeviceProfile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {

          // Without selection permission, any profile IDs the client sent are discarded, so the
          // operator's defaults are used.
          if (!actions.allowSelectDeviceProfile())
            data.deviceProfileId = null;
          if (!actions.allowSelectWifiProfile())
            data.wifiProfileId = null;

          operator = getDeviceAssignOperator(getLogic(), this, actions, data.operator);

          defaultDeviceProfile = getLogic().deviceLogic().selectDefaultProfile(operator, controller.getCapabilities().getFamily(), true);

          // A requested ID that matches the default reuses the default object, so the default
          // flags at the assign call come out true. An unknown ID gives 400, and so does sending
          // no ID when there is no default profile.
          if (data.deviceProfileId != null) {
            if (defaultDeviceProfile != null && areEqual(defaultDeviceProfile.getId(), data.deviceProfileId)) {
              deviceProfile = defaultDeviceProfile;
            } else {
              deviceProfile = ctxt.db.deviceProfiles.get(data.deviceProfileId);
            }
            if (deviceProfile == null) {
              throw badRequest("Invalid recorder profile ID");
            }
          } else {
            if (defaultDeviceProfile == null) {
              throw badRequest("No recorder profile available");
            }
            deviceProfile = defaultDeviceProfile;
          }

          if (controller.getCapabilities().hasWifi()) {
            defaultWifiProfile = getLogic().deviceLogic().selectDefaultWifiProfile(operator);
            // For profiles of any family other than V500 whose configuration prohibits a WiFi
            // profile, a disabled WiFi profile is used and any requested WiFi ID is only logged.
            // V500 profiles skip this check.
            if (!DeviceProfileFamily.V500.equals(deviceProfile.getFamily()) && deviceProfile.getParsedConfiguration().prohibitsWifiProfile()) {
              if (data.wifiProfileId != null) {
                LOG.info("Ignored wifiProfileId=%s when assigning %s; profile does not allow wifi", data.wifiProfileId, did);
              }

              wifiProfile = WifiProfile.createDisabled();
            } else {
              if (data.wifiProfileId != null) {
                // The WiFi ID is resolved the same way as the device profile ID: a match with the
                // default reuses it, an unknown ID gives 400, and no ID means the default, which
                // may be null.
                if (defaultWifiProfile != null && areEqual(defaultWifiProfile.getId(), data.wifiProfileId)) {
                  wifiProfile = defaultWifiProfile;
                } else {
                  wifiProfile = ctxt.db.wifiProfiles.get(data.wifiProfileId);
                }
                if (wifiProfile == null) throw badRequest("Invalid wifi profile ID");
              } else {
                wifiProfile = defaultWifiProfile;
              }
            }
          } else {
            // Devices without WiFi get no WiFi profile, and the default WiFi profile stays null.
            wifiProfile = null;
          }
        }

        // The two boolean arguments tell the assignment whether the chosen device and WiFi
        // profiles are the operator's defaults.
        getLogic().deviceLogic().assignDeviceOperator(getDeviceController(), operator, deviceProfile, areEqual(deviceProfile, defaultDeviceProfile), wifiProfile, areEqual(wifiProfile, defaultWifiProfile), data.assignmentMode, getAuditSession(), adi, data.bleAssignEnabled, span);
        // Clearing the local reference stops the finally block from closing an intent that
        // assignDeviceOperator now owns; if the call throws first, the finally block closes it.
        adi = null;   // ownership of adi has passed to assignDeviceOperator
      } finally {
        if (adi != null) adi.close();
      }
    }
  }

  // Returns the vehicle assignment view for a visible device, and gives 400 when the device is not
  // a vehicle.
  @GET
  @Path("vehicle-configuration")
  @PssPermissionRequired(PssPermission.VEHICLE_VIEW)
  @Description("Gets the assignment properties for a vehicle, including properties like it's device profile and vehicle network profile.")
  @Operation(summary = "Gets the assignment properties for a vehicle.", responses = {
      @ApiResponse(responseCode = "200", description = "Successfully got the vehicle configuration file.", content = {
          @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = VehicleConfigurationAdto.class)))
      }),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
      @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to get vehicle configuration."),
      @ApiResponse(responseCode = "404", description = "Vehicle with this ID was not found")})
  public VehicleConfigurationAdto getVehicleConfiguration() {
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.isVisible()) throw new WebApplicationException(NOT_FOUND);

    DeviceController controller = getDeviceController();
    if (!controller.isVehicle()) throw badRequest("Device is not a vehicle");

    return getVehicleConfigurationAdto(controller);
  }

  // Replaces a vehicle's assignment. The body is validated first, with no vehicle name required,
  // then canConfigureAssignment is checked. The operator, default owner and both profiles are
  // resolved in a read-only context, and the assignment is written afterwards through the
  // controller.
  @PUT
  @Path("vehicle-configuration")
  @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
  @Operation(summary = "Updates the assignment for a vehicle", responses = {
      @ApiResponse(responseCode = "200", description = "Vehicle configuration has been updated for the specified device."),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public VehicleConfigurationAdto updateVehicleConfiguration(VehicleConfigurationAdto data) {

    validateVehicleConfigurationAdto(data, false);

    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.canConfigureAssignment()) throw new WebApplicationException(FORBIDDEN);

    DeviceController controller = getDeviceController();
    Logic logic = getLogic();

    PssUserOrGroup operator;
    PssUserOrGroup defaultOwner;
    DeviceProfile deviceProfile;
    VehicleNetworkProfile vehicleNetworkProfile;
    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
      // The operator must hold VEHICLE_OPERATE, and the default owner is optional and may come
      // back null.
      operator = getVehicleAssignOperator(logic, this, data.operator);
      defaultOwner = getVehicleDefaultOwner(logic, this, data.defaultOwner);
      deviceProfile = ctxt.db.deviceProfiles.get(data.deviceProfileId);
      // The profile must exist, must not be deleted, and must belong to the device family of this
      // device's audit type; the earlier validation guarantees its ID is non-null.
      if (deviceProfile == null || deviceProfile.isDeleted() || deviceProfile.getFamily() != controller.getAuditDeviceType().getDeviceFamily())
        throw badRequest("Invalid device profile");
      vehicleNetworkProfile = ctxt.db.vehicleNetworkProfiles.get(data.vehicleNetworkProfileId);
      if (vehicleNetworkProfile == null || vehicleNetworkProfile.isDeleted()) throw badRequest("Invalid vehicle network profile");
    }

    // The update is stamped with the current instant and tagged as a CONFIGURE action.
    controller.setVehicleAssignment(deviceProfile, vehicleNetworkProfile, operator, defaultOwner, DeviceController.VehicleAssignmentUpdateAction.CONFIGURE, getAuditSession(), DateUtil.getInstantMs());
    // The vehicle configuration is reset only after the new assignment has been stored; the
    // response is then built from the updated controller.
    controller.resetVehicleConfiguration();

    return getVehicleConfigurationAdto(controller);
  }

  // Clears a vehicle's serial number by setting it to an empty string, then logs an audit entry,
  // which has no location unlike the other entries here.
  @POST
  @Path("clear-serial")
  @PssPermissionRequired(PssPermission.VEHICLE_EDIT)
  @Description("Clears the serial for a vehicle.")
  @Operation(summary = "Clears the serial for a vehicle.", responses = {
      @ApiResponse(responseCode = "200", description = "Vehicle serial has been cleared for the specified device."),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token")})
  public void clearSerial() {
    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.canClearSerial()) throw new WebApplicationException(FORBIDDEN);
    DeviceController dc = getDeviceController();
    dc.setSerialNumber("");
    auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedDevice(dc.getDevice()), AuditTemplateType.VEHICLE_CLEAR_SERIAL);
  }

  // Builds the vehicle DTO from the profile options for the device's capabilities and the family
  // default profile, chosen with no operator. Whether the view is editable follows the caller's
  // VEHICLE_EDIT permission.
  private VehicleConfigurationAdto getVehicleConfigurationAdto(DeviceController controller) {
    Logic logic = getLogic();
    DeviceCapabilities capabilities = controller.getCapabilities();

    DeviceLogic.VehicleProfileOptions options = logic.deviceLogic().getVehicleProfileOptions(capabilities);

    DeviceProfile defaultDeviceProfile = logic.deviceLogic().selectDefaultProfile(null, capabilities.getFamily(), false);

    return new VehicleConfigurationAdto(controller, hasPermission(PssPermission.VEHICLE_EDIT), options.deviceProfiles, DeviceProfileNameAdto.fromProfile(defaultDeviceProfile), options.vehicleNetworkProfiles, null);
  }

  // Checks run in a fixed order and the first failure decides the message. When a vehicle name is
  // required, it is trimmed and written back into data, so callers see the trimmed value; a blank
  // name counts as missing.
  static void validateVehicleConfigurationAdto(VehicleConfigurationAdto data, boolean needsVehicleName) {
    if (data == null) throw noData();
    if (needsVehicleName) {
      data.vehicleName = trimToNull(data.vehicleName);
      if (data.vehicleName == null) throw badRequest("Missing vehicle name");
      if (!DeviceLogic.isValidVehicleName(data.vehicleName)) throw badRequest("Invalid vehicle name");
    }
    if (data.operator == null) throw badRequest("Missing operator");
    if (data.deviceProfileId == null) throw badRequest("Missing device profile");
    if (data.vehicleNetworkProfileId == null) throw badRequest("Missing vehicle network profile");
  }

  // Returns the device to the pool. Remote devices are rejected, and the device must be either
  // returnable or allocated, so an allocated device passes even when isReturnable is false. The
  // completion callback does nothing.
  @POST
  @Path("return")
  @PssPermissionRequired({
      PssPermission.RECORDER_RETURN_ALL,
      PssPermission.RECORDER_RETURN_OWN,
      PssPermission.RECORDER_RETURN_SUPERVISED})
  @Operation(summary = "Returns the device back to pool of assignable devices", responses = {
      @ApiResponse(responseCode = "200", description = "Returned the device back to the pool of assignable devices"),
      @ApiResponse(responseCode = "400", description = "Incomplete request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void returnDevice() {
    if (!getAllowedActions().allowReturn()) throw new WebApplicationException(FORBIDDEN);
    DeviceController controller = getDeviceController();
    if (controller.isRemote()) throw new PssWebApplicationException("errorDeviceIsRemote");
    // When return is refused, a device with no operator is reported as already returned; otherwise
    // it is reported as not returnable.
    if (!controller.isReturnable() && !controller.isAllocated()) {
      if (controller.getAssignedOperator() == null) throw new PssWebApplicationException("errorDeviceAlreadyReturned");
      throw new PssWebApplicationException("errorDeviceNotReturnable");
    }
    getLogic().deviceLogic().returnDevice(controller, true, getAuditSession(), () -> {});
  }

  @POST
  @Path("cancelPreAssign")
  @PssPermissionRequired({
      PssPermission.RECORDER_RETURN_ALL,
      PssPermission.RECORDER_RETURN_OWN,
      PssPermission.RECORDER_RETURN_SUPERVISED})
  @Hidden
  public void cancelPreAssignDevice() {
    // Cancels a pre-assignment; a device that is not pre-assigned gives an error key after the
    // permission check.
    if (!getAllowedActions().allowCancelPreAssign()) throw new WebApplicationException(FORBIDDEN);

    if (!getDeviceController().isPreAssigned()) throw new PssWebApplicationException("errorDeviceNotPreAssigned");
    getLogic().deviceLogic().cancelPreAssignDevice(getDeviceController(), getAuditSession());
  }

  @POST
  @Path("delete")
  @PssPermissionRequired({
      PssPermission.RECORDER_DELETE,
      PssPermission.VEHICLE_DELETE
  })
  @Hidden
  public void deleteDevice() {
    // allowDelete failing gives 403, while canDelete failing, a state problem, gives an error key.
    DeviceAllowedActions actions = getAllowedActions();
    if (!actions.allowDelete()) throw new WebApplicationException(FORBIDDEN);
    if (!actions.canDelete()) throw new PssWebApplicationException("errorDeviceNotDeletable");
    getLogic().deviceLogic().deleteDevice(getDeviceController(), getAuditSession());
  }

  @POST
  @Path("setKey")
  @PssPermissionRequired(PssPermission.RECORDER_CONFIGURE_CUSTOM_STATUS)
  @Hidden
  public void setDeviceKey() {
    // Sends the settings' default shareable key to a device awaiting configuration. The allowed
    // actions are fetched separately for each check, and a missing default key is reported with
    // its own detail text.
    if (!getAllowedActions().allowAssignKey()) throw new WebApplicationException(FORBIDDEN);

    if (!getAllowedActions().canAssignKey()) throw new PssWebApplicationException("errorDeviceAssignKeyNotPossible", "device not awaiting configuration");
    Key key = getLogic().getSettings().get().getDefaultShareableKey();
    if (key == null)
      throw new PssWebApplicationException("errorDeviceAssignKeyNotPossible", "no default key found");
    getDeviceController().requestSetShareableKey(key);
  }

  @GET
  @Path("issue")
  @PssPermissionRequired({
      PssPermission.RECORDER_VIEW_ALL_ASSIGNED,
      PssPermission.RECORDER_VIEW_OWN,
      PssPermission.RECORDER_VIEW_SUPERVISED,
      PssPermission.RECORDER_VIEW_UNASSIGNED})
  @Hidden
  public DeviceIssueAdto getIssue() {
    // Reading the issue is gated by allowResolveIssue, the same check used for resolving it.
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.allowResolveIssue()) throw new WebApplicationException(FORBIDDEN);

    DeviceController dc = getDeviceController();
    return new DeviceIssueAdto(dc.getIssue(), allowedActions, dc.isMediaFilesPending());
  }

  // Applies one issue resolution. RETRY and IGNORE need only the resolve permission. DELETE and
  // FACTORY_RESET also need allowFactoryReset, and FORCE_OFFLOAD needs
  // canForceOffloadFromUnverifiedDevice. A factory reset started from here always passes false for
  // eSIM deletion.
  @POST
  @Path("issue")
  @PssPermissionRequired({
      PssPermission.RECORDER_VIEW_ALL_ASSIGNED,
      PssPermission.RECORDER_VIEW_OWN,
      PssPermission.RECORDER_VIEW_SUPERVISED,
      PssPermission.RECORDER_VIEW_UNASSIGNED})
  @Hidden
  public void resolveIssue(DeviceIssueResolutionAdo data) {
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.allowResolveIssue()) throw new WebApplicationException(FORBIDDEN);
    if (data == null) throw noData();
    // A null resolution is rejected here, since the switch below cannot take null.
    if (data.resolution == null) throw badRequest("Unknown resolution");

    DeviceController dc = getDeviceController();

    switch (data.resolution) {
      case RETRY -> dc.retryDownloads(getAuditSession());
      case IGNORE -> dc.abandonFailedDownloads(getAuditSession());
      case DELETE -> {
        if (!allowedActions.allowFactoryReset()) throw forbidden();
        dc.cancelDownloads(getAuditSession());
      }
      case FACTORY_RESET -> {
        if (!allowedActions.allowFactoryReset()) throw forbidden();
        dc.requestFactoryReset(false, getAuditSession());
      }
      case FORCE_OFFLOAD -> {
        if (!allowedActions.canForceOffloadFromUnverifiedDevice()) throw forbidden();
        AuditUser auditUser = getAuditUser();
        // The offload request carries the audit user's name, or "unknown" when no audit user
        // exists.
        dc.requestForceOffload(auditUser == null ? "unknown" : auditUser.getUserName());
      }
      // Covers any resolution value not listed above.
      default -> throw badRequest("Unsupported resolution");
    }
  }

  // Subscription request that adds a flag for including an anonymous live stream URL in each
  // device result.
  public static class DeviceSubscriptionAdto extends CreateSubscriptionRequestAdto {
    @Schema(description = "Include an anonymous video live stream URL with the device results.")
    public boolean includeAnonLink;
  }

  // Registers a feed subscription that delivers updates for this device only. The anon-link
  // permission is checked before anything else. The filter is pinned to this controller with
  // device type ANY, and the response carries the new subscription's ID.
  @POST
  @Path("subscribe")
  @PssPermissionRequired(anon = true, value = { PssPermission.RECORDER_VIEW_ALL_ASSIGNED, PssPermission.RECORDER_VIEW_OWN, PssPermission.RECORDER_VIEW_SUPERVISED, PssPermission.RECORDER_VIEW_UNASSIGNED, PssPermission.VEHICLE_VIEW })
  @Operation(summary = "Creates a subscription via the websocket connection to include any updates to the state or details of the device.", responses = {
      @ApiResponse(responseCode = "200", description = "Created the subscription to the device", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public CreateSubscriptionResponseAdto subscribe(DeviceSubscriptionAdto data) {

    if (data == null) throw noData();

    if (data.includeAnonLink && !hasPermission(PssPermission.VIEW_ANON_LINKS)) {
      throw forbidden("No permission to retrieve anon links");
    }

    getAllowedActions();

    DeviceController dc = getDeviceController();

    // The subscription goes into the feed controller named by the request's feedId.
    FeedController controller = getFeedController(data.feedId);

    DeviceStatusFilter filter = new DeviceStatusFilter(getClientBundle(), DeviceStatusFilter.DeviceType.ANY);
    filter.device = dc;

    if (data.includeAnonLink) {
      filter.includeAnonLink = true;
    }

    // The DeviceSubscription is built inside the lambda passed to FeedLogicSubscription.create,
    // which supplies the token. The lambda captures the controller, the filter, the visit and
    // whether the device will fetch its config.
    DeviceSubscription subscription = FeedLogicSubscription.create(token -> DeviceSubscription.create(token, controller, true, filter, true, getVisit(), getLogic(), getClientBundle(), dc.getCapabilities().willFetchConfig()));

    controller.addSubscription(subscription);

    return new CreateSubscriptionResponseAdto(subscription.getId());
  }

  // Having a path but no HTTP method annotation makes this a JAX-RS sub-resource locator; requests
  // under live-stream are handled by the returned resource for this device.
  @Path("live-stream")
  public DeviceLiveViewResource getDeviceLiveViewResource() {
    return new DeviceLiveViewResource(getResourceContext(), did);
  }

  // Sub-resource locator for support log files, which is told whether this device is a vehicle.
  @Path("/logfile")
  public SupportLogFileResource getLogFile() {
    return new SupportLogFileResource(getResourceContext(), new SystemInfoProvider(getLogic()), did, getDeviceController().isVehicle());
  }

  // Body for both recording toggles: true starts recording and false stops it.
  public static class DeviceRecordAdto {
    public boolean record;
  }

  @Path("/liveRecord")
  @PUT
  @PssPermissionRequired({
      PssPermission.RECORDER_VIEW_LIVE_ALL,
      PssPermission.RECORDER_VIEW_LIVE_OWNED,
      PssPermission.RECORDER_VIEW_LIVE_SUPERVISED
  })
  @Operation(summary = "Toggles the device to start/stop recording whilst it is live streaming.", responses = {
      @ApiResponse(responseCode = "200", description = "Toggled the recording on/off."),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void toggleLiveRecord(DeviceRecordAdto data) {
    // Without a live-stream recording manager the request gets 403, the same as lacking
    // canRecordLive; the manager is fetched again for the call.
    if (data == null) throw noData();
    if (!getAllowedActions().canRecordLive() || getLogic().deviceLogic().getLiveStreamRecordingManager() == null)
      throw new WebApplicationException(FORBIDDEN);
    getLogic().deviceLogic().getLiveStreamRecordingManager().toggleRecording(getDeviceController(), data.record);
  }

  @Path("/deviceRecord")
  @PUT
  @PssPermissionRequired({
      PssPermission.RECORDER_VIEW_LIVE_ALL,
      PssPermission.RECORDER_VIEW_LIVE_OWNED,
      PssPermission.RECORDER_VIEW_LIVE_SUPERVISED
  })
  @Hidden
  public void remoteRecordControlLiveRecord(DeviceRecordAdto data) {
    // Unlike the live-record toggle, this is gated by canRemoteControlRecording and goes straight
    // to the controller with the audit session.
    if (data == null) throw noData();
    if (!getAllowedActions().canRemoteControlRecording()) throw new WebApplicationException(FORBIDDEN);
    getDeviceController().remoteControlToggleRecording(data.record, getAuditSession());
  }

  @Path("certs")
  @GET
  @Produces({MediaType.APPLICATION_OCTET_STREAM})
  @Hidden
  public Response getCertificateChain() {
    throw new WebApplicationException(NOT_IMPLEMENTED);
  }

  // Resolves and checks the operator for a device assignment. Because && binds tighter than ||,
  // the first check fails when the DTO is null or has neither an ID nor a name. The lookup
  // requires a USER, so a group gives errorOperatorIsGroup. The caller must be allowed to assign
  // to this operator, and the operator must hold RECORDER_OPERATE.
  public static PssUserOrGroup getDeviceAssignOperator(Logic logic, PssResource resource, DeviceAllowedActions allowedActions, UserNameAdto operatorAdto) {
    final PssUserOrGroup operator;
    if (operatorAdto == null || operatorAdto.id == null && StringUtil.isEmpty(operatorAdto.name)) throw new PssWebApplicationException("errorNoOperatorNameGiven");
    operator = sanitizeUserOrGroupFromDto(logic, operatorAdto, false, PssUserType.USER, "errorOperatorIsGroup");
    final PssSubject operatorSubject = logic.userAndGroupLogic().getSubject(operator);
    if (!allowedActions.allowAssignOperator(operator)) throw new PssWebApplicationException("errorNoPermissionToAssign", operator);
    if (!logic.havePermission(operatorSubject, PssPermission.RECORDER_OPERATE)) throw new PssWebApplicationException("errorCannotOperateDevice", operator);
    return operator;
  }

  // Resolves a vehicle operator using the same presence check as devices, but requires no user
  // type and does not check the caller's right to assign. The operator's subject must hold
  // VEHICLE_OPERATE.
  public static PssUserOrGroup getVehicleAssignOperator(Logic logic, PssResource resource, UserNameAdto operatorAdto) {
    final PssUserOrGroup operator;
    if (operatorAdto == null || operatorAdto.id == null && StringUtil.isEmpty(operatorAdto.name)) throw new PssWebApplicationException("errorNoOperatorNameGiven");
    operator = sanitizeUserOrGroupFromDto(logic, operatorAdto, false, null, null);
    final PssSubject operatorSubject = logic.userAndGroupLogic().getSubject(operator);
    if (!logic.havePermission(operatorSubject, PssPermission.VEHICLE_OPERATE)) throw new PssWebApplicationException("errorCannotOperateVehicle", operator);
    return operator;
  }

  // The default owner is optional: a null DTO, or one with no ID and an empty name, gives null
  // instead of an error.
  public static PssUserOrGroup getVehicleDefaultOwner(Logic logic, PssResource resource, UserNameAdto ownerAdto) {
    final PssUserOrGroup owner;
    if (ownerAdto != null && (ownerAdto.id != null || !StringUtil.isEmpty(ownerAdto.name))) {
      owner = sanitizeUserOrGroupFromDto(logic, ownerAdto, false, null, null);
    } else {
      owner = null;
    }
    return owner;
  }

  // Returns the device's latest position; the anonymous permission lets callers without a session
  // reach it. Without a live-stream recording manager the request gets 403, and a device with no
  // stream availability gets 404. A device with no current fix returns 200 with an empty JSON
  // object.
  @Path("/liveLocation")
  @GET
  @PssPermissionRequired(anon = true)
  @Operation(summary = "Reports the current live location of of the device", responses = {
      @ApiResponse(responseCode = "200", description = "Reports the current live location of of the device", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = GeoLocationAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header or unauthorised to search by location"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found"),
      @ApiResponse(responseCode = "408", description = "Device fetch took longer than max allowed time.")})
  public Response liveLocationRecord() {
    if (getLogic().deviceLogic().getLiveStreamRecordingManager() == null)
      throw new WebApplicationException(FORBIDDEN);
    if (getDeviceController().getStreamAvailability() == DeviceStreamAvailability.NONE)
      throw new WebApplicationException(NOT_FOUND);
    GeoFixEntryAdto currentGeoFix = getDeviceController().getCurrentGeoFix();
    return currentGeoFix == null ? Response.ok(new JsonObject()).build() : Response.ok(new GeoLocationAdto(currentGeoFix.lat, currentGeoFix.lng)).build();
  }

  // Downloads the device's configuration, fetched from the boundary service, optionally packaged
  // with a password. The checks run in order: visibility, download permission, assigned device
  // profile, vehicle network profile (vehicles only), and a ready boundary service. The download
  // is returned with an audit entry that uses the vehicle or device template.
  @Path("/download-config-file")
  @GET
  @Produces({MediaType.APPLICATION_OCTET_STREAM})
  @PssPermissionRequired({
      PssPermission.DEVICE_CONFIG_DOWNLOAD,
      PssPermission.VEHICLE_CONFIG_DOWNLOAD
  })
  @Description("Downloads the device configuration file.")
  @Operation(summary = "Downloads the device configuration file.", responses = {
      @ApiResponse(responseCode = "200", description = "Successfully downloaded the device configuration file.", content = {
          @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)
      }),
      @ApiResponse(responseCode = "400", description = "Invalid request. Invalid device settings or client certificate authentication for devices not configured."),
      @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
      @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to download device configuration."),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public Response downloadConfig(@QueryParam("password") @Parameter(description = "Password for the downloaded configuration file.") String password) {
    DeviceController dc = getDeviceController();

    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.isVisible()) throw new WebApplicationException(NOT_FOUND);
    if (!allowedActions.canDownloadConfig()) throw new WebApplicationException(FORBIDDEN);

    if (dc.getAssignedDeviceProfile() == null || dc.getAssignedDeviceProfile().isDeleted()) {
      throw new PssWebApplicationException("errorBoundaryServiceInvalidProfiles");
    }
    if (dc.isVehicle() && (dc.getAssignedVehicleNetworkProfile() == null || dc.getAssignedVehicleNetworkProfile().isDeleted())) {
      throw new PssWebApplicationException("errorBoundaryServiceInvalidProfiles");
    }

    if (!getLogic().gridLogic().coreLogic().activeCoreLogic().hasReadyBoundaryService()) {
      throw new PssWebApplicationException("errorBoundaryServiceNotStarted");
    }

    BoundaryServiceClient boundaryServiceClient = getLogic().gridLogic().coreLogic().getBoundaryService().getClient();
    try {
      HttpUtil.InputStreamWithLength configResponse = boundaryServiceClient.downloadDeviceConfiguration(dc.getId());
      DeviceConfigDownloadEntityBuilder entityBuilder = new DeviceConfigDownloadEntityBuilder(password);
      // The extension depends only on whether a password was given. For display ID CAM01, a
      // password gives CAM01-config.zip and no password gives CAM01-config.xml.
      String responseFileName = buildDeviceConfigDownloadFileName(dc.getDisplayId(), StringUtil.isNotEmpty(password));
      entityBuilder.addInput("configuration.xml", configResponse);


      // The public key and its JSON metadata are added only when a password was given and USB
      // transfer is enabled.
      if (StringUtil.isNotEmpty(password) && getLogic().usbTransferLogic().isEnabled()) {
        EcmPublicKeyAdto publicKeyAdto = getLogic().usbTransferLogic().getPublicKey();
        entityBuilder.addStringInput("elPublicKey.pem", publicKeyAdto.publicKey);
        String metadataString = MetadataGsonBuilder.createSimpleGson().toJson(publicKeyAdto.metadata);
        entityBuilder.addStringInput("elPublicKey.json", metadataString);
      }

      // add minimum configuration file for M500
      if (dc.getAuditDeviceType() == AuditDeviceType.M500) {
        String minimalConfiguration = getLogic().deviceLogic().generateM500MinimalConfiguration(dc, getAuditSession());
        entityBuilder.addStringInput("config_minimal.json", minimalConfiguration);
      }
      return createFileDownloadResponseWithAuditEntry(entityBuilder.build(getLogic(), getResourceContext().getHttpResponse()),
          responseFileName,
          AuditEntryBuilder.create(getAuditSession()).withSafeAffectedDevice(dc.getDevice()).withAffectedUserOrGroup(getAuditUser()).withLocation(dc.getAuditLocation()),
          dc.isVehicle() ? AuditTemplateType.VEHICLE_CONFIG_DOWNLOAD : AuditTemplateType.DEVICE_CONFIG_DOWNLOAD,
          responseFileName);

    } catch (M500MinConfigGenerationException e) {
      // The minimal-config failure is caught before the general handler and reported with the
      // exception's own reason.
      LOG.error(e, "Unable to generate minimal configuration file: " + e.getMessage());
      throw new PssWebApplicationException(e.getExceptionReason());

    } catch (Exception e) {
      LOG.error(e, "Unable to retrieve device configuration: " + e.getMessage());
      // Any other exception is wrapped in a PssWebApplicationException carrying its message, so
      // the cast below always holds.
      if (!(e instanceof PssWebApplicationException)) {
        e = new PssWebApplicationException("errorBoundaryServiceConfigDownload", e.getMessage());
      }
      throw (PssWebApplicationException) e;
    }
  }

  // Joins the display ID with -config. and either zip or xml.
  private static String buildDeviceConfigDownloadFileName(String deviceDisplayName, boolean zip) {
    return String.format("%s-config.%s", deviceDisplayName, zip ? "zip" : "xml");
  }

  @Path("/state-capture")
  @POST
  @PssPermissionRequired({
      PssPermission.DEVICE_REQUEST_STATE_CAPTURE,
      PssPermission.VEHICLE_REQUEST_STATE_CAPTURE
  })
  @Description("Request the device state capture.")
  @Operation(summary = "Request the device state capture.", responses = {
      @ApiResponse(responseCode = "200", description = "State capture requested successfully."),
      @ApiResponse(responseCode = "400", description = "Invalid request. State capture unavailable."),
      @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
      @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to get state capture."),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void requestStateCapture() {
    // Asks a visible device for a state capture; allowRequestStateCapture failing gives 403, and
    // canRequestStateCapture failing gives an error key.
    DeviceController dc = getDeviceController();

    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.isVisible()) throw new WebApplicationException(NOT_FOUND);
    if (!allowedActions.allowRequestStateCapture()) throw new WebApplicationException(FORBIDDEN);

    if (!allowedActions.canRequestStateCapture()) {
      throw new PssWebApplicationException("errorDeviceRequestStateCaptureUnavailable");
    }

    dc.requestStateCapture(getAuditSession());
  }

  @Path("/ratf-intervals")
  @GET
  @PssPermissionRequired({
      PssPermission.RECORDER_REQUEST_RATF_ALL,
      PssPermission.RECORDER_REQUEST_RATF_OWN,
      PssPermission.RECORDER_REQUEST_RATF_SUPERVISED,
      PssPermission.VEHICLE_REQUEST_RATF_ALL
  })
  @Description("Retrieves the record after the fact intervals for a device.")
  @Operation(summary = "Retrieves the record after the fact intervals.",
      responses = {
          @ApiResponse(responseCode = "200", description = "Record after the fact intervals retrieved successfully."),
          @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
          @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to retrieve record after the fact intervals.")
      })
  public void requestRatfIntervals(@Parameter(schema = @Schema(implementation = AsyncResponse.class)) @Suspended AsyncResponse response) {
    // The response is resumed in every path except a 404 or 403, which validateRatfAllowed throws.
    // A failed check resumes it with an error and returns here; otherwise the intervals future
    // resumes it with the list or with errorRatfIntervalsFailure.
    DeviceController dc = getDeviceController();
    if (!validateRatfAllowed(dc, response, null))
      return;
    dc.getExternalAgentController().getRatfIntervals().thenAccept(
        fut -> {
          response.resume(new RatfResponseAdto(null, fut, null));
        }).exceptionally(e -> {
      response.resume(new RatfResponseAdto("errorRatfIntervalsFailure", null, null));
      return null;
    });
  }

  @Path("/ratf")
  @POST
  @PssPermissionRequired({
      PssPermission.RECORDER_REQUEST_RATF_ALL,
      PssPermission.RECORDER_REQUEST_RATF_OWN,
      PssPermission.RECORDER_REQUEST_RATF_SUPERVISED,
      PssPermission.VEHICLE_REQUEST_RATF_ALL
  })
  @Description("Retrieves record after the fact for a device.")
  @Operation(summary = "Retrieves record after the fact.", responses = {
      @ApiResponse(responseCode = "200", description = "Record after the fact successfully initiated."),
      @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
      @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to retrieve record after the fact.")
  })
  public void requestRatf(@Parameter(schema = @Schema(implementation = AsyncResponse.class)) @Suspended AsyncResponse response,
      @Parameter(schema = @Schema(implementation = RatfCreateRequestAdto.class)) RatfCreateRequestAdto request) {
    // Asks the device to create a record-after-the-fact event for the requested start and end,
    // answering asynchronously. Success logs an audit entry with the returned event ID and echoes
    // the interval; failure logs a failure entry and resumes with errorRatfCreateFailure.
    DeviceController dc = getDeviceController();
    if (!validateRatfAllowed(dc, response, request))
      return;
    // The audit session is captured once before the asynchronous callbacks, which reuse it.
    AuditSession session = getAuditSession();
    dc.getExternalAgentController().ratfCreate(request.start, request.end).thenAccept(fut -> {
      auditLogger.log(new AuditEntryBuilder().withAuditSession(session).withAffectedDevice(dc.getDevice()).withLocation(dc.getAuditLocation()), AuditTemplateType.RATF_CREATE_EVENT, String.format("%s", request.start), String.format("%s", request.end), fut.reid);
      response.resume(new RatfResponseAdto(null, List.of(new RatfIntervalAdto(request.start, request.end)), fut.reid));
    }).exceptionally(e -> {
      auditLogger.log(new AuditEntryBuilder().withAuditSession(session).withAffectedDevice(dc.getDevice()).withLocation(dc.getAuditLocation()), AuditTemplateType.RATF_CREATE_EVENT_FAIL, String.format("%s", request.start), String.format("%s", request.end));
      response.resume(new RatfResponseAdto("errorRatfCreateFailure", null, null));
      return null;
    });
  }

  // Returns true when RATF can run now. Not visible throws 404 and not allowed throws 403.
  // Otherwise each blocking cause is checked in turn: disconnection, a V700 or SVX that is not
  // docked, no RATF capability, then RATF disabled. The first match decides the error, so a
  // disconnected V700 reports not connected rather than not docked. Each failure is audited, but
  // only for create requests.
  private boolean validateRatfAllowed(DeviceController dc, AsyncResponse response, RatfCreateRequestAdto request) {
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.isVisible())
      throw notFound();
    if (!allowedActions.allowRatf())
      throw forbidden();
    if (!allowedActions.canRatf()) {
      if (!dc.isConnected()) {
        auditRatfFailIfCreateRequest(request, "Device not connected");
        response.resume(new RatfResponseAdto("errorRatfNotConnected", null, null));
      } else if ((dc.getAuditDeviceType() == AuditDeviceType.V700 || dc.getAuditDeviceType() == AuditDeviceType.SVX) && !dc.isDocked()) {
        auditRatfFailIfCreateRequest(request, "Device not docked");
        response.resume(new RatfResponseAdto("errorRatfNotDocked", null, null));
      } else if (!dc.getCapabilities().supportRatf()) {
        auditRatfFailIfCreateRequest(request, "RATF not supported");
        response.resume(new RatfResponseAdto("errorRatfNotCapable", null, null));
      } else if (!dc.isRatfEnabled()) {
        auditRatfFailIfCreateRequest(request, "RATF not enabled");
        response.resume(new RatfResponseAdto("errorRatfNotEnabled", null, null));
      } else {
        // canRatf said no but none of the known causes matched, so the failure is logged and
        // reported as not capable.
        LOG.warn("RATF allowed but not currently possible, unknown reason.");
        auditRatfFailIfCreateRequest(request, "RATF not supported (unknown reason)");
        response.resume(new RatfResponseAdto("errorRatfNotCapable", null, null));
      }
      return false;
    }
    return true;
  }

  @GET
  @Path("esimProvisionOptions")
  @PssPermissionRequired(PssPermission.ESIM_PROVISION)
  @Operation(summary = "Fetches the default eSIM provision options for this device.", responses = {
      @ApiResponse(responseCode = "200", description = "Fetched the eSIM provision options.", content = {@Content(mediaType = "application/json", schema = @Schema(implementation = ProvisionESimOptionsAdto.class))}),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message"),
      @ApiResponse(responseCode = "401", description = "Missing authentication header"),
      @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public ProvisionESimOptionsAdto getEsimProvisionOptions() {
    // allowEsimProvision failing gives 403, and canEsimProvision failing gives an error key.
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.allowEsimProvision())
      throw forbidden();
    if (!allowedActions.canEsimProvision())
      throw new PssWebApplicationException("errorDeviceESimProvisionUnable");
    return getEsimProvisionOptions(this);
  }

  // Reuses AssignDeviceOptionsAdto as a holder for the WiFi list, filtered to profiles suitable
  // for eSIM provisioning. The default is included only when it passes that filter.
  public static ProvisionESimOptionsAdto getEsimProvisionOptions(PssResource resource) {
    try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
      AssignDeviceOptionsAdto options = new AssignDeviceOptionsAdto();
      getAvailableWifiProfiles(ctxt, resource.getLogic().getDefaultWifiProfile(), options, WifiProfile::isSuitableForEsimProvisioning);
      return ProvisionESimOptionsAdto.of(options.wifiProfiles, options.defaultWifiProfile);
    }
  }

  // Body of the eSIM provisioning request; networkProfileId is the database ID of the WiFi profile
  // to use.
  public static class ProvisionEsimAdto {
    public Long networkProfileId;
  }

  @Path("provisionEsim")
  @POST
  @PssPermissionRequired(PssPermission.ESIM_PROVISION)
  @Description("Provision an eSIM for this device.")
  @Operation(summary = "Provision eSIM for this device.", responses = {
      @ApiResponse(responseCode = "200", description = "Device put into eSIM provisioning mode."),
      @ApiResponse(responseCode = "400", description = "Invalid request with more details found in the response message."),
      @ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
      @ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to provision eSIM."),
      @ApiResponse(responseCode = "404", description = "Device with this ID was not found")})
  public void provisionEsim(@Parameter(schema = @Schema(implementation = ProvisionEsimAdto.class)) ProvisionEsimAdto data) {
    // The body and profile ID are checked before permissions, so a missing ID gives 400 even for
    // callers without eSIM permission.
    if (data == null) throw noData();
    if (data.networkProfileId == null)
      throw badRequest("WiFi profile required to provision device for eSIM");
    DeviceAllowedActions allowedActions = getAllowedActions();
    if (!allowedActions.allowEsimProvision())
      throw forbidden();
    if (!allowedActions.canEsimProvision())
      throw new PssWebApplicationException("errorDeviceESimProvisionUnable");
    DeviceController deviceController = getDeviceController();
    WifiProfile wifiProfile;
    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
      // The profile must exist and be suitable for eSIM provisioning; unsuitable profiles are
      // reported as having no networks.
      wifiProfile = ctxt.db.wifiProfiles.get(data.networkProfileId);
      if (wifiProfile == null) {
        throw badRequest("WiFi profile not found");
      }
      if (!wifiProfile.isSuitableForEsimProvisioning())
        throw badRequest("WiFi profile has no networks");
    }
    // Provisioning runs after the read-only context has closed, using the loaded profile.
    deviceController.provisionEsim(wifiProfile);
  }

  @Path("/download-config-qr-code")
  @POST
  @PssPermissionRequired({
      PssPermission.VEHICLE_CONFIG_DOWNLOAD
  })
  @Operation(summary = "Generates a QR code for the given device.", responses = {
      @ApiResponse(responseCode = "200", description = "QR code created.", content = {
          @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = DeviceConfigQRCodeResponseAdto.class)))
      }),
      @ApiResponse(responseCode = "400", description = "Invalid request"),
      @ApiResponse(responseCode = "404", description = "Feature not available")})
  public DeviceConfigQRCodeResponseAdto downloadDeviceConfigurationQRCode() {
    // Returns a configuration QR code for a visible vehicle. A missing or deleted device profile
    // or vehicle network profile is logged with the device ID and reported with the QR generation
    // failure error type.
    DeviceController dc = getDeviceController();
    DeviceAllowedActions allowedActions = getAllowedActions();

    if (!allowedActions.isVisible())
      throw notFound();

    if (!dc.isVehicle())
      throw badRequest("Given device is not a vehicle");

    if (dc.getAssignedDeviceProfile() == null || dc.getAssignedDeviceProfile().isDeleted()) {
      LOG.error("No assigned device profile found for the device %s", did);
      throw new PssWebApplicationException(M500EConfigGenerationException.M500EConfigGenerationExceptionReason.QR_CODE_GENERATION_FAILURE.getErrorType());
    }

    if (dc.getAssignedVehicleNetworkProfile() == null || dc.getAssignedVehicleNetworkProfile().isDeleted()) {
      LOG.error("No assigned vehicle network profile found for the device %s", did);
      throw new PssWebApplicationException(M500EConfigGenerationException.M500EConfigGenerationExceptionReason.QR_CODE_GENERATION_FAILURE.getErrorType());
    }

    DeviceConfigQRCodeResponseAdto qrCodeResponse = new DeviceConfigQRCodeResponseAdto();
    try {
      // Generation takes a list of device IDs; here it holds only this one.
      qrCodeResponse.qrcode = getLogic().deviceLogic().generateM500EConfigurationQRCode(List.of(this.did), getAuditSession());
    } catch (M500EConfigGenerationException e) {
      // A generation failure does not throw: the response is still returned, carrying the error
      // reason in errorCode and no QR code.
      qrCodeResponse.errorCode = e.getExceptionReason();
    }
    return qrCodeResponse;
  }

  private void auditRatfFailIfCreateRequest(RatfCreateRequestAdto request, String reason) {
    // Interval queries pass a null request, so only create requests produce a failure audit entry
    // with the start, end and reason.
    if (request != null) {
      DeviceController dc = getDeviceController();
      auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()).withAffectedDevice(dc.getDevice()).withLocation(dc.getAuditLocation()), AuditTemplateType.RATF_CREATE_EVENT_FAIL_REASON, String.format("%s", request.start), String.format("%s", request.end), reason);
    }
  }
}
