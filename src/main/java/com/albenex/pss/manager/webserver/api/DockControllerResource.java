/*
 * Serves the REST endpoints for a single dock controller, selected by the id given to the
 * constructor. Most endpoints start with getAllowedActions, which loads and caches the controller
 * through getController and returns 404 or 403 before any other work. Each endpoint then checks
 * the action-specific flags, validates the request body and hands the change to the dock
 * controller logic or the controller object, passing the caller's audit session. Test connection
 * is the exception: it runs asynchronously and reports every outcome through the suspended
 * AsyncResponse instead of throwing. Other code reuses the static offload-defaults helper to build
 * the custom-field view of a dock.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerExternalAgentController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerUpgradeError;
import com.albenex.pss.manager.logic.timezone.TimeZoneLogic;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFields;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerBasEnableAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerDeviceSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerRfidConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockTestConnectionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.feed.DockControllerSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.UriUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;

/**
 * The class-level annotation sets view permission as the floor for every endpoint, and the
 * method-level annotations add stricter permissions on top. Each action still passes its own
 * allow/can checks from DockControllerAllowedActions.
 */
@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_VIEW)
@IncludeInOpenApi
@Tag(name = "Dock")
public class DockControllerResource extends PssSubResource {
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Identifier of the dock this resource serves. It is used for lookups, for logic calls and to
	 * recognise this dock among all others.
	 */
	private final String did;
	/**
	 * Receives the asynchronous test-connection results, which are logged after the request thread
	 * has already returned.
	 */
	private final AuditLogger auditLogger;
	/**
	 * Filled lazily by getController and then reused for the rest of the request. Several methods
	 * read this field directly and rely on getAllowedActions or getController having run earlier
	 * in the same call.
	 */
	private DockControllerController dockController;

	/**
	 * Stores only the id and the logger, so a missing or hidden dock is not detected until the
	 * first getController call.
	 */
	public DockControllerResource(PssResourceContext ctxt, String did, AuditLogger auditLogger) {
		super(ctxt);
		this.did = did;
		this.auditLogger = auditLogger;
	}

	@GET
	@Description("Retrieves a single Dock.")
	@Operation(summary = "Retrieves a single Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock has been retrieved", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = DockControllerAdto.class))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to retrieve Docks.")
	})
	public DockControllerAdto getDockController() {
		// Computed first because it loads the controller (404 if absent or invisible) and rejects
		// invisible docks with 403. Its string form is also sent to the client.
		DockControllerAllowedActions allowedActions = getAllowedActions();
		VdsSiteBandwidthRule bandwidthRule = getController().getBandwidthRule();
		// A dock without a rule yields a null rule DTO rather than an empty one.
		BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false) : null;
		String getRfidReaderFrom = getController().getRfidReaderFromShortId();
		// May be an empty list when no offload-defaults field exists or the visitor may not read
		// it.
		List<CustomFieldAdto> offloadDefaultsAdto = createOffloadDefaultsAdtos(getController(), allowedActions, getLogic(), getVisit());
		return new DockControllerAdto(getController(), allowedActions.asString(), bandwidthRuleAdto, getRfidReaderFrom, getClientBundle(), offloadDefaultsAdto);
	}

	@DELETE
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_DELETE)
	@Description("Delete a dock from the system")
	@Operation(summary = "Delete a Dock from the system", responses = {
			@ApiResponse(responseCode = "400", description = "Incomplete request, or another dock is dependant on this one for touch assign."),
			@ApiResponse(responseCode = "401", description = "Missing authentication header"),
			@ApiResponse(responseCode = "403", description = "Expired or invalid token or the user does not have sufficient permissions")
	})
	public void deleteDockController() {
		// Two-level check: allowDelete false means the caller lacks the right (403), while
		// canDelete false means the dock's current state forbids it (400).
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowDelete()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		if (!allowedActions.canDelete()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		
		DockControllerLogic logic = getLogic().dockControllerLogic();
		// Finds another dock that borrows this dock's RFID reader. For example, if dock B has
		// useRfidReaderFrom equal to this did and B is not forgotten, B's short id is returned and
		// deletion is refused. Forgotten docks and this dock itself are ignored.
		Optional<String> anotherDcDoingAssignmentForTheDcToBeDeleted = logic.getAllDockControllers()
		  .stream()
		  .filter(dc -> !dc.getDid().equals(did))
		  .filter(dc -> Objects.nonNull(dc.getDockController().getUseRfidReaderFrom()))
		  .filter(dc -> Objects.equals(did, dc.getDockController().getUseRfidReaderFrom()))
		  .filter(dc -> ! dc.getDockController().getDeleted().isForgotten())
		  .map(DockControllerController::getShortId)
		  .findFirst();
		if (anotherDcDoingAssignmentForTheDcToBeDeleted.isPresent()) {
			// The dockController field is already set here because getAllowedActions above called
			// getController.
			throw new PssWebApplicationException("dockControllerCannotDeleteDependencyWarning", dockController.getShortId(), anotherDcDoingAssignmentForTheDcToBeDeleted.get());
		} else {
		  // Runs only when no surviving dock depends on this one's reader.
		  logic.delete(getController(), getAuditSession());
		}
	}

	@POST
	@Path("subscribe")
	@Description("Subscribe to a specific dock")
	@Operation(summary = "Create a dock subscription", responses = {
			@ApiResponse(responseCode = "200", description = "Subscription created successfully", 
					content = @Content(mediaType = "application/json", schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
			@ApiResponse(responseCode = "400", description = "Invalid request"),
			@ApiResponse(responseCode = "401", description = "Missing or invalid authentication header"),
	})
	public CreateSubscriptionResponseAdto subscribe(@Parameter(schema = @Schema(implementation = DockControllersResource.DockControllersSubscriptionAdto.class)) DockControllersResource.DockControllersSubscriptionAdto data) {
		// Checked before any lookup, so an empty body fails without touching the controller.
		if (data == null) {
			throw noData();
		}
		
		// Resolves the caller's feed from the feedId in the body; the new subscription is attached
		// to that feed.
		FeedController controller = getFeedController(data.feedId);
		
		DockControllerStatusFilter filter = new DockControllerStatusFilter();
		// Limits the status filter to this dock only, so the feed carries updates for just this
		// controller.
		filter.did = getController().getDid();
		
		// The factory receives the token chosen by FeedLogicSubscription.create and builds the
		// subscription with it. The frozen flag comes straight from the request.
		DockControllerSubscription subscription = FeedLogicSubscription.create(token -> 
			new DockControllerSubscription(token, controller, true, filter, getVisit(), getLogic(), data.frozen)
		);
		controller.addSubscription(subscription);
		
		// Only the new subscription's id is returned; the client uses it with the feed it named.
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}
	
	@POST
	@Path("configure")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Configure a Dock.")
	@Operation(summary = "Configure a Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock configured"),
			@ApiResponse(responseCode = "401", description = "Can't configure the Dock. Either it cannot be restarted, it isn't connected, it doesn't support configuration, or it failed to configure."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to manage Docks.")
	})
	public void configureDockController(@Parameter(schema = @Schema(implementation = DockTestConnectionAdto.class)) DockControllerConfigurationAdto adto) {
		// Permission and state checks come before the null-body check, so an unauthorised caller
		// gets 403 even with an empty body.
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowConfigure()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		if (!allowedActions.canConfigure()) {
			throw new WebApplicationException(Response.Status.BAD_REQUEST);
		}
		if (adto == null) {
			throw noData();
		}
		try {
			if (adto.network != null && adto.network.auth != null) {
				NetworkAuthAdto auth = adto.network.auth;
				// The sentinel text "-(noChange)-" means the client wants to keep the stored key.
				// It is swapped for the key already in the dock's configuration. If no
				// configuration or network auth exists yet, the sentinel is left as the key text.
				if (StringUtil.areEqual(auth.keyText, "-(noChange)-")) {
					DockControllerController controller = getController();
					DockControllerConfiguration dcc = controller.getConfiguration();
					if (dcc != null && dcc.networkAuth != null) {
						auth.keyText = dcc.networkAuth.keyText;
					}
				}
				// Key validation is applied only to this one security type, and runs after the
				// sentinel swap so the real stored key is what gets validated.
				if (auth.security == WifiSecurity.wpa2_peap_mschapv2) {
					WifiKey.validate(auth.security, auth.keyText, auth.identity);
				}
			}
			DockControllerConfiguration configuration = DockControllerConfiguration.fromAdto(adto);
			// The audit session is passed so the logic layer records the change under the current
			// user.
			getLogic().dockControllerLogic().configureDockController(did, configuration, getAuditSession());		
		} catch (DockControllerLogic.DockControllerApiKeyCreationPermissionDeniedException e) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		} catch (WebApplicationException e) {
			throw e;
		} catch (Exception e) {
			LOG.error(e, "Failed to configure DockController");
			throw new PssWebApplicationException("errorDockControllerConfigFailed");
		}
	}

	@GET
	@Path("templateConfiguration")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Retrieves the template configuration for configuring a Dock.")
	@Operation(summary = "Retrieves the template configuration for configuring a Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock configuration has been retrieved", 
					content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = DockControllerConfigurationAdto.class)))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to manage Docks.")
	})
	public DockControllerConfigurationAdto getConfiguration() {
		// Builds a starting configuration for the configure form, filling gaps with defaults when
		// the dock has none stored.
		DockControllerController controller = getController();
    DockControllerConfiguration dcc = controller.getConfiguration();
		if (dcc == null) {
			// With no stored configuration, the short id falls back to the serial when the short
			// id is empty, and every other part starts as null.
			dcc = new DockControllerConfiguration(
					StringUtil.defaultIfEmpty(controller.getShortId(), controller.getSerial()), 
					null, null, null, null, null, null);
		}
    
    // Agent settings, when missing, are derived from the server's own device URI so a new dock
    // knows where to connect.
    if (dcc.getAgentConfiguration() == null) {
      URI serverUri = URI.create(getLogic().getWebServerController().getDeviceServerUri(""));
  
      boolean ssl = "https".equalsIgnoreCase(serverUri.getScheme());
      // URI.getPort returns -1 when the URI has no explicit port, so the scheme's default from
      // UriUtil is used. For example, an https URI without a port gets getDefaultHttpPort(true).
      int port = serverUri.getPort() <= 0 ? UriUtil.getDefaultHttpPort(ssl) : serverUri.getPort();
			AgentConfiguration agc = new AgentConfiguration(serverUri.getHost(), port, ssl, null, null, null);
			// Rebuilt rather than modified: the short id, static network options and network auth
			// are kept, the new agent configuration is added, and the remaining parts are set to
			// null.
			dcc = new DockControllerConfiguration(
					dcc.getShortId(), dcc.getStaticNetworkOptions(), agc, null, dcc.networkAuth, null, null
			);
		}
		
		// The BAS flag is read from the controller itself, not from the configuration object.
		return new DockControllerConfigurationAdto(dcc, controller.getBasEnabled());
	}

	@POST
	@Path("restart")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Restart a Dock.")
	@Operation(summary = "Restart a Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock restarted"),
			@ApiResponse(responseCode = "400", description = "Can't restart the Dock. Either it isn't connected, it isn't configured or it isn't an allowed action."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to manage Docks.")
	})
	public void restartDockController() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowRestart()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// When restart is allowed but not currently possible, the most specific reason is
		// reported: not connected first, then still in OPEN (unconfigured) mode, otherwise a
		// generic restart failure.
		if (!allowedActions.canRestart()) {
			DockControllerController controller = getController();
			if (!controller.isConnected()) {
				throw new PssWebApplicationException("errorDockControllerIsNotConnected");
			} else if (controller.getMode() == DockControllerController.Mode.OPEN) {
				throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
			} else {
				throw new PssWebApplicationException("errorFailedToRestartDockController");
			}
		}
		
		getLogic().dockControllerLogic().restartDockController(did, getAuditSession());
	}

	@GET
	@Path("downloadLogs")
	@Description("Retrieve's the Dock's logs.")
	@Operation(summary = "Retrieve's the Dock's logs", responses = {
			@ApiResponse(responseCode = "200", description = "Dock log's successfully downloaded.",
					content = @Content(mediaType = "application/octet-stream")),
			@ApiResponse(responseCode = "400", description = "Unable to download logs. Either the Dock isn't connected or it doesn't support it."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to download Dock logs.")
	})
	public Response downloadLogs() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowDownloadLogs()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		// A dock that cannot supply logs gets a download error rather than a 400 with an empty
		// body.
		if (!allowedActions.canDownloadLogs()) {
			throw new PssWebApplicationException("errorDownloadingFile");
		}

		// The log stream is copied into a hashing wrapper around the HTTP response in 8192-byte
		// chunks. The try-with-resources closes the dock's input stream even if copying fails. The
		// download is audited with the dock serial and file name, and the serial comes from the
		// field that getAllowedActions has already filled.
		return createFileDownloadResponseWithAuditTemplateAndParams(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), (output) -> {
			try(InputStream is = getLogic().dockControllerLogic().getDockControllerLogs(did)) {
				IoUtil.copyInputStreamToOutputStream(is, output, 8192);
			}
		}), DockControllerController.getLogFileName(did), AuditTemplateType.DOCKCONTROLLER_LOG_DOWNLOADED, dockController.getSerial(), DockControllerController.getLogFileName(did));
	}

	@POST
	@PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
	@Path("upgrade")
	@Description("Upgrade a Dock's firmware.")
	@Operation(summary = "Upgrade a Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock successfully upgraded."),
			@ApiResponse(responseCode = "400", description = "Can't restart the Dock. Either it isn't connected, it isn't configured, it isn't supported or the firmware version isn't compatible."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to upgrade Docks.")
	})
	public void upgradeDevice(@Parameter(schema = @Schema(implementation = UpgradeRequestAdto.class)) UpgradeRequestAdto data) {
		// Upgrade needs the firmware-upgrade permission and the allowUpgrade flag. Failures of
		// canUpgrade are then narrowed to a reason in the order connected, configured, supported,
		// generic.
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowUpgrade()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		
		DockControllerController controller = getController();
		if (!allowedActions.canUpgrade()) {
			if (!controller.isConnected()) {
				throw new PssWebApplicationException("errorDockControllerIsNotConnected");
			} else if (controller.getMode() == DockControllerController.Mode.OPEN) {
				throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
			} else if (!controller.isUpgradeSupported()) {
				throw new PssWebApplicationException("errorDockControllerUpgradeNotSupported");
			} else {
				throw new PssWebApplicationException("errorFailedToUpgradeDockController");
			}
		}

		// The body is checked only after the permission and state checks, so those errors take
		// precedence over a missing body.
		if (data == null) {
			throw noData();
		}
		
		// The requested image must be among those compatible with this dock's hardware revision.
		// Any other id, including an existing but incompatible image, is rejected.
		DeviceImage image = getCompatibleImages(controller).stream().filter(img -> img.getId().longValue() == data.imageId).findFirst().orElse(null);
		if (image == null) {
			throw new PssWebApplicationException("errorDockControllerUpgradeNotCompatible");
		}
		
		// With auto-upgrade on, the image the server would choose for this revision is compared
		// with the requested one. When the version helper returns true for that pair, the request
		// is refused because the dock will be auto-upgraded.
		if (getLogic().getSettings().isDcAutoUpgradeEnabled()) {
			DeviceImage defaultImage = getLogic().dockControllerLogic().getDockControllerImageForRevision(controller.getHardwareRevision(), controller.getUpgradeExtraHwRevs());
			if (DeviceImageLogic.isNewerFirmwareVersion(defaultImage.getBareSoftwareVersion(), image.getBareSoftwareVersion())) {
				throw new PssWebApplicationException("errorDockControllerWillAutoUpgrade");
			}
		}
		
		// Resolves the file for the chosen image. Its id is compared with the firmware UUID the
		// dock reports, so re-flashing the image already running is refused. A dock that reports
		// no firmware skips this check.
		DeviceImageFile deviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);
		PssFirmwareAdto currentFirmware = getController().getFirmware();
		if (currentFirmware != null && StringUtil.areEqual(currentFirmware.imgUuid, deviceImageFile.getId())) {
			throw new PssWebApplicationException("errorUpgradeImageAlreadyRunning");
		}

		try {
			getLogic().dockControllerLogic().requestUpgrade(did, deviceImageFile, getAuditSession());
		} catch (DockControllerUpgradeError.DockControllerUpgradeException e) {
			throw new PssWebApplicationException("errorDockControllerUpgrade", e.error.toString(getClientBundle()));
		}
	}

	@GET
	@Path("compatibleImages")
	@PssPermissionRequired(PssPermission.RECORDER_UPGRADE_FIRMWARE)
	@Description("Get a list of compatible firmware images for this Dock.")
	@Operation(summary = "Retrieve's a list of compatible firmware images", responses = {
			@ApiResponse(responseCode = "200", description = "Compatible firmware images successfully retrieved.",
					content = @Content(mediaType = "application/json",
							array = @ArraySchema(schema = @Schema(implementation = DeviceImageAdto.class)))),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to get compatible images."),
	})
	public List<DeviceImageAdto> getCompatibleImages() {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowUpgrade()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		List<DeviceImageAdto> images;
		// One read-only context covers the auto-upgrade lookup, the compatibility query and the
		// fallback scan below. The dockController field used here was filled by getAllowedActions.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			DeviceImage autoUpgradeImage = 
					getLogic().settingsLogic().getSettings().isDcAutoUpgradeEnabled()
						? getLogic().dockControllerLogic().getDockControllerImageForRevision(dockController.getHardwareRevision(), dockController.getUpgradeExtraHwRevs())
						: null;
			images = getCompatibleImages(getController())
				.stream()
				.map(i -> DeviceImageAdto.fromImageCheckingAutoUpgrade(i, autoUpgradeImage)).collect(Collectors.toList());
			// When nothing is compatible, all dock controller images are scanned without hardware
			// filtering. For example, if the store holds only images flagged after-crossgrade and
			// none flagged crossgrade, the dock cannot reach them, so a specific error is raised
			// instead of returning an empty list.
			if (images.isEmpty()) {
				boolean hasCrossgrade = false;
				boolean hasAfter = false;
				for (DeviceImage img : ctxt.db.deviceImages.getImages(false, DeviceImage.DeviceImageType.dock_controller, null)) {
					if (img.isCrossgrade()) {
						hasCrossgrade = true;
					} else if (img.isAfterCrossgrade()) {
						hasAfter = true;
					}
				}
				if (!hasCrossgrade && hasAfter) {
					throw new PssWebApplicationException("dockControllerUpgradeNoCrossgrade");
				}
			}
		}
		
		return images;
	}
	
	/**
	 * Collects images from every dock platform type that match this dock's hardware revision plus
	 * its extra upgrade revisions.
	 */
	private List<DeviceImage> getCompatibleImages(DockControllerController dc) {
		String hwRevision = dc.getHardwareRevision();
		// The linked set keeps first-seen order and drops images returned by more than one
		// platform type, as judged by DeviceImage equality.
		LinkedHashSet<DeviceImage> allImages = new LinkedHashSet<>();
		
		// A dock that reports no hardware revision gets an empty list. The caller then reports
		// "not compatible" on upgrade, or runs the crossgrade fallback when listing images.
		if (!StringUtil.isEmpty(hwRevision)) {
			List<String> upgradeExtraHwRevs = dc.getUpgradeExtraHwRevs();
			DeviceImageHwRequirements hwRequirements = new DeviceImageHwRequirements(hwRevision, upgradeExtraHwRevs);
			
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				for (DeviceImage.DeviceImageType type : DeviceImage.DOCK_PLATFORM_TYPES) {
					allImages.addAll(ctxt.db.deviceImages.getImages(false, type, hwRequirements));
				}
			}
		}
		return new ArrayList<>(allImages);
	}

	@PUT
	@Path("bandwidthRule")
	@Description("Set Dock's bandwidth rule.")
	@Operation(summary = "Set Dock's bandwidth rule.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock bandwidth rule set"),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to set bandwidth rules.")
	})
	public void setBandwidthRule(@Parameter(schema = @Schema(implementation = BandwidthRuleConfigurationAdto.class)) BandwidthRuleConfigurationAdto adto) {
		// Unlike most endpoints, the body is checked before the controller is loaded, so an empty
		// body gives the no-data error even for an unknown dock.
		if (adto == null) {
			throw noData();
		}

		DockControllerAllowedActions actions = getAllowedActions();
		if (!actions.allowManageBandwidthRule()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Stays null when the body has no rule or the rule has no id, which makes the call below
		// clear the dock's rule. An id that matches nothing also gives null here.
		VdsSiteBandwidthRule bandwidthRule = null;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			if (adto.bandwidthRule != null && adto.bandwidthRule.id != null) {
				bandwidthRule = ctxt.db.vdsSiteBandwidthRules.getById(adto.bandwidthRule.id);
			}
		}
		// Applied after the read-only context closes. The priority flag is passed whether or not a
		// rule was found.
		getController().setBandwidthRule(bandwidthRule, adto.highPriority, getAuditSession());
	}

	@PUT
	@Path("readerConfiguration")
	@Description("Set which Dock this one should use an RFID reader from.")
	@Operation(summary = "Set which RFID reader a Dock should use.", responses = {
			@ApiResponse(responseCode = "200", description = "RFID reader set."),
			@ApiResponse(responseCode = "400", description = "Can't update Dock RFID reader. Either it's deleted, a dock already depends on it, or the reader is connected to a different location.'."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to set reader configuration.")
	})
	public void setReaderConfiguration(@Parameter(schema = @Schema(implementation = DockControllerRfidConfigAdto.class)) DockControllerRfidConfigAdto adto) {
		if (adto == null) {
			throw noData();
		}

		// Calling getAllowedActions here also loads the dock, so an unknown dock gets 404 before
		// this permission check.
		if (!getAllowedActions().canManageTouchAssignReader()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Stays null when the body names no reader dock, which clears the borrowed-reader setting.
		String useRfidReaderFrom = null;
		if (adto.useRfidReaderFrom != null) {
			// The requested reader dock is resolved through sanitizeDockControllers as a
			// single-item list and its only result is taken. A forgotten dock is refused by short
			// id.
			DockController otherDc = sanitizeDockControllers(Collections.singletonList(adto.useRfidReaderFrom), true).get(0);
			if (otherDc.getDeleted().isForgotten()) {
				throw new PssWebApplicationException("dockControllerErrorDeleted", otherDc.getShortId());
			}
			useRfidReaderFrom = otherDc.getDid();
			// check there is no other dc who relies on this one!
			String did = getController().getDid();
			// Two rules are enforced over all docks: no dock may already borrow this dock's
			// reader, so borrowing is never chained, and the lender must be local. The local did
			// shadows the field for this block.
			for (DockControllerController dc : getLogic().dockControllerLogic().getAllDockControllers()) {
				if (did.equals(dc.getUseRfidReaderFrom())) {
					throw new PssWebApplicationException("dockControllerErrorRfidReaderDependency", dc.getShortId());
				} else if (dc.getDid().equals(useRfidReaderFrom) && !dc.isLocal()) {
					throw new PssWebApplicationException("dockControllerErrorRfidReaderRemote");
				}
			}
		}

		getController().setRFIDConfig(useRfidReaderFrom, getAuditSession());
	}

	@PUT
	@Path("deviceSettings")
	@Description("Update the Dock's settings.")
	@Operation(summary = "Update the Dock's settings.", responses = {
			@ApiResponse(responseCode = "200", description = "Successfully updated settings"),
			@ApiResponse(responseCode = "400", description = "Can't set device settings the Dock. Either the auto change owner is unknown, the time zone is invalid, or it isn't an allowed action."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to update dock settings.")
	})
	public void setDeviceSettings(DockControllerDeviceSettingsAdto adto) {
		// The owner is resolved before the permission check, so an unknown owner name is reported
		// even to callers who would then get 403.
		if (adto == null) {
			throw noData();
		}

		PssUserOrGroup autoChangeOwner;
		// A null or empty name maps to the CLEAR_USER marker so the update removes the current
		// owner. Any other name must match an existing user or group.
		if ((adto.autoChangeOwner == null || adto.autoChangeOwner.isEmpty())) {
			autoChangeOwner = DockControllerStatusUpdate.CLEAR_USER;
		} else {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				PssUserOrGroup user = ctxt.db.pssUsersAndGroups.findByName(adto.autoChangeOwner, false);
				if (user == null) {					
					throw new PssWebApplicationException("errorUnknownUserOrGroup", adto.autoChangeOwner);
				}
				autoChangeOwner = user;
			}
		}
		
		// Trimming turns a whitespace-only zone into empty, which means the default zone and skips
		// validation. A non-empty zone must pass TimeZoneLogic.
		adto.timeZone = StringUtil.trimToEmpty(adto.timeZone);
		if(!StringUtil.isEmpty(adto.timeZone) && !TimeZoneLogic.isValidTimeZone(adto.timeZone)) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid timezone").build());
		}

		DockControllerAllowedActions actions = getAllowedActions();
		if (!actions.canManageDeviceSettings()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		// Auditing must happen before setDeviceSettings, because the audit reads the controller's
		// current values. Once the update is applied, the old and new values would be the same and
		// no difference would be recorded.
		auditDeviceSettingsChanges(adto, StringUtil.trimToNull(adto.autoChangeOwner));

		Map<CustomField, Variant> offloadDefaults = null;
		// Offload defaults are parsed against the media field set only when the client sent them.
		// Null is passed on otherwise.
		if (adto.offloadDefaults != null) {
			CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
			offloadDefaults = CustomFieldResourceUtil.parseUpdatedCustomFieldsFromDto(fieldSet, getController().getDockController(), adto.offloadDefaults, getVisit(),
					false);
		}
		getController().setDeviceSettings(adto, autoChangeOwner, offloadDefaults);
	}

	/**
	 * Builds two DTOs of the same shape, one from the request and one from the controller's
	 * current state, and lets the audit logic record the fields that differ under the
	 * dock-settings event type.
	 */
	void auditDeviceSettingsChanges(DockControllerDeviceSettingsAdto adto, String autoChangeOwner) {
		DockControllerController dc = getController();

		// An empty zone is replaced by the label "Default time zone" on both sides. For example, a
		// blank zone stored and a blank zone requested compare equal, and a change from blank to a
		// real zone shows a readable old value.
		DockControllerDeviceSettingsAdto update = new DockControllerDeviceSettingsAdto(adto.useDefaultSettings,
				adto.touchAssignFullBatteryRequired, adto.touchAssignMinChargeTimeMinutes, autoChangeOwner,
				StringUtil.isEmpty(adto.timeZone) ? "Default time zone" : adto.timeZone, adto.offloadDefaults);

		// A controller with no auto-change owner contributes null here, matching a request that
		// clears the owner.
		DockControllerDeviceSettingsAdto current = new DockControllerDeviceSettingsAdto(dc.useDefaultDeviceSettings(),
				dc.getTouchAssignChargeCriteria().fullChargeRequired, dc.getTouchAssignChargeCriteria().minChargeTimeMins,
				dc.getAutoChangeOwner() != null ? dc.getAutoChangeOwner().getUsername() : null,
				StringUtil.isEmpty(dc.getTimeZone()) ? "Default time zone" : dc.getTimeZone(),
				createOffloadDefaultsAdtos(dc, getAllowedActions(), getLogic(), getVisit()));

		getLogic().auditLogic().auditDifference(current, update, getAuditSession(), AuditEntry.EventType.DOCKCONTROLLER_SETTINGS);
	}

	@POST
	@Path("enableBas")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLER_BAS_SETTINGS_EDIT)
	@Description("Enable resilient touch assign mode for the Dock.")
	@Operation(summary = "Enable resilient touch assign mode for the Dock.", responses = {
			@ApiResponse(responseCode = "200", description = "Successfully enabled resilient touch assign mode"),
			@ApiResponse(responseCode = "400", description = "Can't enabled resilient touch assign for the Dock. The dock controller isn't configured."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to enable resilient touch assign.")
	})
	public void enableBasMode(DockControllerBasEnableAdto adto) {
		if (adto == null) {
			throw noData();
		}

		// BAS changes need both the method permission and the allowed-actions flag, and they are
		// refused for docks still in OPEN mode.
		if (!getAllowedActions().canShowBasSettings()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}

		DockControllerController dc = getController();
		if (dc.getMode().equals(DockControllerController.Mode.OPEN)) {
			throw new PssWebApplicationException("errorDockControllerIsNotConfigured");
		}

		// Enabling only takes effect when the optional BAS feature is present. A request to enable
		// without the feature is passed on as false.
		getLogic().dockControllerLogic().updateBasEnable(dc, getAuditSession(), adto.enableBasMode && PssOptionalFeature.hasBas());
	}
	
	@POST
	@Path("testConnection")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Test if currently connected Dock can connect to a new public address.")
	@Operation(summary = "Test if currently connected Dock can connect to a new public address.", responses = {
			@ApiResponse(responseCode = "200", description = "Dock connection was tested"),
			@ApiResponse(responseCode = "400", description = "Unable to test Dock connection. Host missing or port missing or invalid."),
			@ApiResponse(responseCode = "401", description = "Unable to authenticate request. Session may have expired."),
			@ApiResponse(responseCode = "403", description = "The authentication credentials provided have insufficient permissions to manage Docks.")
	})
	public void testConnection(@Suspended @Parameter(schema = @Schema(implementation = AsyncResponse.class)) AsyncResponse response,
			                       @Parameter(schema = @Schema(implementation = DockTestConnectionAdto.class)) DockTestConnectionAdto adto) {
		// Because the response is suspended, every failure is delivered with resume followed by
		// return instead of being thrown.
		if (adto == null) {
			response.resume(noData());
			return;
		}
		
		if (adto.host == null || adto.host.trim().isEmpty()) {
			response.resume(badRequest("Host is required"));
			return;
		}
		
		// The port must be inside the valid TCP range. For example, 0 and 70000 are rejected,
		// while 1 and 65535 are accepted.
		if (adto.port == null || adto.port < 1 || adto.port > 65535) {
			response.resume(badRequest("Valid port (1-65535) is required"));
			return;
		}

		DockControllerController dc = getController();
		// The helper has already resumed the response with the error when it returns false, so
		// this method only returns.
		if (!validateTestConnectionAllowed(dc, response)) {
			return;
		}

		AuditSession session = getAuditSession();
		String testUrl = String.format("%s://%s:%d", adto.ssl ? "https" : "http", adto.host.trim(), adto.port);
		// The builder captures the session now, since the callbacks below may run after the
		// request thread has finished.
		AuditEntryBuilder auditEntryBuilder = new AuditEntryBuilder().withAuditSession(session);
		
		// The trimmed host, port and SSL flag go to the dock's agent. Because exceptionally is
		// attached after thenAccept, it also handles an exception thrown inside the success
		// callback.
		dc.getAgent().sendTestConnection(adto.host.trim(), adto.port, adto.ssl)
				.thenAccept(testPassed -> {
					// A null or false result is audited as a failed test, and the raw result is
					// returned to the client.
					AuditTemplateType templateType = Boolean.TRUE.equals(testPassed)
							? AuditTemplateType.DOCK_TEST_ADDRESS_COMMAND_SUCCESS
							: AuditTemplateType.DOCK_TEST_ADDRESS_COMMAND_TEST_FAILED;
					auditLogger.log(auditEntryBuilder, templateType, dc.getSerial(), testUrl);
					response.resume(testPassed);
				})
				.exceptionally(e -> {
					// Errors are audited with their message, and the client receives false rather
					// than an error status.
					auditLogger.log(auditEntryBuilder, AuditTemplateType.DOCK_TEST_ADDRESS_COMMAND_FAILED, dc.getSerial(), testUrl, e.getMessage());
					response.resume(Boolean.FALSE);
					return null;
				});
	}

	/**
	 * Resumes the response with the first failing reason and returns false: no configure
	 * permission (403), dock not in CONFIGURED mode, or no connected agent.
	 */
	private boolean validateTestConnectionAllowed(DockControllerController dc, AsyncResponse response) {
		DockControllerAllowedActions allowedActions = getAllowedActions();
		if (!allowedActions.allowConfigure()) {
			response.resume(new WebApplicationException(Response.Status.FORBIDDEN));
			return false;
		}

		if (!dc.getMode().equals(DockControllerController.Mode.CONFIGURED)) {
			response.resume(new PssWebApplicationException("errorDockControllerIsNotConfigured"));
			return false;
		}
		
		DockControllerExternalAgentController agent = dc.getAgent();
		if (agent == null) {
			response.resume(new PssWebApplicationException("errorDockControllerIsNotConnected"));
			return false;
		}

		return true;
	}
	
	/**
	 * Creates a fresh permission snapshot on every call from the cached controller and the current
	 * visit. A dock the visitor cannot see gives 403.
	 */
	private DockControllerAllowedActions getAllowedActions() {
		DockControllerAllowedActions actions = new DockControllerAllowedActions(getController(), getVisit());
		if (!actions.isVisible()) {
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		}
		return actions;
	}
	
	/**
	 * Looks the dock up once per resource instance and caches it. A missing or hidden dock gives
	 * 404, and the field is then left holding the lookup result.
	 */
	private DockControllerController getController() {
		if (dockController == null) {
			dockController = getLogic().dockControllerLogic().findDockController(did);
			if (dockController == null || !dockController.isVisible()) {
				throw new WebApplicationException(Response.Status.NOT_FOUND);
			}
		}
		return dockController;
	}

	/**
	 * Static so other code can build the same view. It returns an empty list when there is no
	 * offload-defaults field or the visitor cannot read it. Otherwise it builds DTOs for the whole
	 * media field set and keeps only those whose name matches that field.
	 */
	public static List<CustomFieldAdto> createOffloadDefaultsAdtos(DockControllerController controller, DockControllerAllowedActions allowedActions, Logic logic, PssVisit visit) {
		CustomField offloadDefaultsField = logic.customFieldsLogic().getOffloadDefaultsField();
		if (offloadDefaultsField == null) {
			return List.of();
		}
		
		if (!CustomFields.canRead(offloadDefaultsField, visit)) {
			return Collections.emptyList();
		}

		CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
		ArrayList<CustomFieldAdto> adtos = CustomFieldResourceUtil.createAdtos(controller.getDockController(), fieldSet,
				allowedActions, logic.getServerBundle(),
				new CFLocale(visit.getLocale(), logic.getSettings().getServerLocale()));

		return adtos.stream().filter(adto -> adto.name.equals(offloadDefaultsField.getName())).toList();
	}
	
}
