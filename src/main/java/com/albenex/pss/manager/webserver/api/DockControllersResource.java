/*
 * Serves the REST endpoints under "dockcontrollers": it lists docks, dock names and software
 * versions, creates dock-list feed subscriptions, returns configuration and SmartDock
 * factory-reset files as downloads, and reports transfer station settings and offload defaults.
 * Every read starts from getLogic().dockControllerLogic().getAllDockControllers() and then filters
 * or maps the result into Adto objects for JSON output. Saved searches, single devices and custom
 * fields are handed to sub-resources through locator methods. The injected saved-search resource
 * is also used by subscribe, which expands a saved search into a DockControllerStatusFilter before
 * it registers the subscription on a feed controller. The two download endpoints serialize an
 * object with the shared static Gson, turn it into UTF-8 bytes and return it through the audited
 * file-download helper.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.boundary.BoundaryService;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.DockControllerConfigurationGenerationException;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.VmaCertificateNotFoundException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.FilterAdto;
import com.albenex.pss.manager.webserver.api.dto.TransferStationConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerNameAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSavedSearchAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerSmartDockFactoryResetAdto;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerVersionAdto;
import com.albenex.pss.manager.webserver.api.feed.DockControllerSubscription;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@Controller
@Path("dockcontrollers")
@IncludeInOpenApi
@Tag(name = "Docks")
@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_VIEW)
public class DockControllersResource extends PssRootResource {
	/**
	 * One Gson instance is shared by all requests and only serializes the configuration and reset
	 * objects that become downloaded files.
	 */
	private static final Gson gson = MetadataGsonBuilder.createSimpleGson();
	/**
	 * Not used directly here; it is passed to each DockControllerResource that getDevice creates.
	 */
	private final AuditLogger auditLogger;
	/**
	 * Injected once and used two ways: savedSearch returns it as a sub-resource, and subscribe
	 * calls getSavedSearch on it to expand a savedSearchId.
	 */
	private final DockControllersSavedSearchResource dockControllersSavedSearchResource;

	public DockControllersResource(
			AuditLogger auditLogger,
			DockControllersSavedSearchResource dockControllersSavedSearchResource
	) {
		this.auditLogger = auditLogger;
		this.dockControllersSavedSearchResource = dockControllersSavedSearchResource;
	}

	@Path("/savedSearch")
	public DockControllersSavedSearchResource savedSearch() {
		return this.dockControllersSavedSearchResource;
	}

	/**
	 * A sub-resource locator that builds a new DockControllerResource on each request, passing the
	 * raw path segment on as the long device id along with the resource context and audit logger.
	 */
	@Path("d/{deviceId}")
	public DockControllerResource getDevice(@PathParam("deviceId") String deviceLongId) {
		return new DockControllerResource(getResourceContext(), deviceLongId, this.auditLogger);
	}

	@GET
	@Description("Retrieves the list of dock.")
	@Operation(
			summary = "Returns a list of all the dock.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Dock have been retrieved",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									array = @ArraySchema(
											schema = @Schema(implementation = DockControllerAdto.class)))),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(
							responseCode = "403",
							description =
									"The authentication credentials provided has insufficient permissions to " +
											"retrieve the dock.")
			}
	)
	public List<DockControllerAdto> getList(
			@QueryParam("connected") Boolean connected,
			@QueryParam("localOnly") Boolean localOnly,
			@QueryParam("visibleOnly") Boolean visibleOnly
	) {
		// The query parameters are boxed Booleans, so any parameter missing from the URL reaches
		// the filter as null; DockControllerStatusFilter.matches decides what null means.
		var result = new ArrayList<DockControllerAdto>();
		var filter = new DockControllerStatusFilter();
		filter.connected = connected;
		filter.localOnly = localOnly;
		filter.visibleOnly = visibleOnly;
		// Docks are kept in the order that getAllDockControllers returns them, and docks the
		// filter rejects are skipped before any Adto work is done.
		for (var dockController : getLogic().dockControllerLogic().getAllDockControllers()) {
			if (!filter.matches(dockController)) {
				continue;
			}
			// Allowed actions are computed per dock for the current visit; the same object feeds
			// both the offload defaults and the action string in the Adto.
			DockControllerAllowedActions aa = new DockControllerAllowedActions(dockController, getVisit());
			var bandwidthRule = dockController.getBandwidthRule();
			// A dock with no bandwidth rule gets a null rule in its Adto instead of an empty rule
			// object.
			BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false) : null;
			String getRfidReaderFrom = dockController.getRfidReaderFromShortId();
			// Uses the same static helper as the single-device resource, so list and detail views
			// build offload defaults identically.
			List<CustomFieldAdto> offloadDefaultsAdto = DockControllerResource.createOffloadDefaultsAdtos(dockController, aa, getLogic(), getVisit());
			result.add(new DockControllerAdto(dockController, aa.asString(), bandwidthRuleAdto, getRfidReaderFrom, getClientBundle(), offloadDefaultsAdto));
		}
		return result;
	}

	@GET
	@Path("names")
	@PssPermissionRequired
	@Description("Retrieves a list of all dock names and serial numbers.")
	@Operation(
			summary = "Returns a list of all dock names and serial numbers.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Dock controller names have been retrieved.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									array = @ArraySchema(
											schema = @Schema(implementation = DockControllerNameAdto.class)))),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(
							responseCode = "403",
							description =
									"The authentication credentials provided has insufficient permissions to " +
											"retrieve the dock names.")
			}
	)
	public List<DockControllerNameAdto> getDockControllerNames() {
		// Only visible docks are returned, and there is no de-duplication, so two visible docks
		// with the same name give two entries.
		return getLogic().dockControllerLogic().getAllDockControllers().stream()
				.filter(DockControllerController::isVisible)
				.map(DockControllerNameAdto::new)
				.toList();
	}

	@GET
	@Path("versions")
	@Description("Retrieves a list of all dock software versions in use.")
	@Operation(
			summary = "Returns a list of all dock software versions in use.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Dock controller software versions have been retrieved",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									array =
									@ArraySchema(
											schema = @Schema(implementation = DockControllerVersionAdto.class)))),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(
							responseCode = "403",
							description =
									"The authentication credentials provided has insufficient permissions to " +
											"retrieve the dock versions.")
			}
	)
	@PssPermissionRequired
	public List<DockControllerVersionAdto> getDockControllerVersions() {
		// distinct() relies on DockControllerVersionAdto.equals, so many docks on one version
		// collapse into one entry only if that equals treats them as equal.
		return getLogic().dockControllerLogic().getAllDockControllers().stream()
				// Only visible docks that report a software version.
				.filter(dc -> !StringUtil.isEmpty(dc.getBareSoftwareVersion()) && dc.isVisible())
				.map(DockControllerVersionAdto::new)
				.distinct()
				.toList();
	}

	/**
	 * The request body for subscribe, which may also be rebuilt from a saved search's filter.
	 * subscribe copies its filter fields into a DockControllerStatusFilter, and its array fields
	 * are turned into lists only when they are not null.
	 */
	public static class DockControllersSubscriptionAdto extends CreateSubscriptionRequestAdto implements FilterAdto {
		/**
		 * Fixes the serialized form's version id so that changing the class does not change it.
		 */
		private static final long serialVersionUID = -1711763881033439482L;

		/** The saved search, if being used. */
		public Long savedSearchId;
		/** Whether the dock status is taken at the start of the subscription, i.e. frozen. */
		public boolean frozen;
		/** Only return dock with matching name(s). */
		public String[] name;
		/** Only return dock with matching serial. */
		public String[] serial;
		/** Only return dock with matching software version(s). */
		public String[] softwareVersions;
		/** Only return dock with matching dock tags. */
		public String[] dockTags;
		/** Only return dock subscribe to the matching configuration status. */
		public DockControllerController.Mode configStatus;
		/** Only return dock with matching connection status. */
		public Boolean connected;
		/** Whether including remote dock */
		public Boolean includeRemote;
		/** Only return dock of the matching dock family. */
		public DockControllerController.DockFamily family;

		/**
		 * Binds the generic JsonUserType to this DTO class through the class literal passed to the
		 * superclass constructor.
		 */
		public static class DockControllersSubscriptionAdtoUserType
				extends JsonUserType<DockControllersSubscriptionAdto> {
			public DockControllersSubscriptionAdtoUserType() {
				super(DockControllersSubscriptionAdto.class);
			}
		}

		/**
		 * Arrays are compared by content with deepEquals and enums by identity; fields inherited
		 * from CreateSubscriptionRequestAdto, such as feedId, are not compared, and the
		 * exact-class check means a subclass instance is never equal to this one.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == null || getClass() != o.getClass()) return false;
			DockControllersSubscriptionAdto that = (DockControllersSubscriptionAdto)o;
			return
            				frozen == that.frozen &&
            				Objects.equals(savedSearchId, that.savedSearchId) &&
            				Objects.deepEquals(name, that.name) &&
            				Objects.deepEquals(serial, that.serial) &&
            				Objects.deepEquals(softwareVersions, that.softwareVersions) &&
            				Objects.deepEquals(dockTags, that.dockTags) &&
            				configStatus == that.configStatus &&
            				Objects.equals(connected, that.connected) &&
            				Objects.equals(includeRemote, that.includeRemote) &&
            				family == that.family;
        }

		/**
		 * Matches equals: arrays are hashed by content with Arrays.hashCode, so two requests that
		 * each hold a separate array {"A"} for name have equal hashes, and a null array hashes to
		 * 0.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(
					savedSearchId,
					frozen,
					Arrays.hashCode(name),
					Arrays.hashCode(serial),
					Arrays.hashCode(softwareVersions),
					Arrays.hashCode(dockTags),
					configStatus,
					connected,
					includeRemote,
					family);
		}
	}

	@POST
	@Path("subscribe")
	@Description("Subscribe to a list of the system's docks based on provided filter.")
	@Operation(
			summary = "Create a dock list subscription.",
			responses = {
					@ApiResponse(
							responseCode = "200", description = "Subscription created successfully.",
							content = @Content(mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = CreateSubscriptionResponseAdto.class))),
					@ApiResponse(
							responseCode = "400",
							description = "Invalid request"),
					@ApiResponse(
							responseCode = "401",
							description = "Missing or invalid authentication header"),
					@ApiResponse(
							responseCode = "403",
							description = "Expired or invalid token or the user does not have sufficient permissions")
			}
	)
	public CreateSubscriptionResponseAdto subscribe(
			@Parameter(schema = @Schema(implementation = DockControllersSubscriptionAdto.class))
					DockControllersSubscriptionAdto data) {
		// A missing request body is rejected with the exception from noData() before any filter
		// work begins.
		if (data == null) {
			throw noData();
		}

		// Populate filters.
		if (data.savedSearchId != null) {
			final DockControllerSavedSearchAdto savedSearch = savedSearch().getSavedSearch(data.savedSearchId);
			var filter = savedSearch.getFilter();
			data.frozen = filter.frozen;
			data.name = filter.name;
			data.serial = filter.serial;
			data.softwareVersions = filter.softwareVersions;
			data.dockTags = filter.dockTags;
			data.configStatus = filter.configStatus;
			data.connected = filter.connected;
			data.includeRemote = filter.includeRemote;
			data.family = filter.family;
		}

		// Create feed subscription.
		var controller = getFeedController(data.feedId);

		// The server-wide setting is passed to the filter's constructor, while the request's own
		// includeRemote value is set separately on the filter below.
		boolean isIncludeRemoteDocksFlagEnabled =
				this.getLogic().getInitSettings().isSearchingIncludingRemoteDocksEnabled();

		// Filter possible remote docks when adding them to the subscription.
		var filter = new DockControllerStatusFilter(isIncludeRemoteDocksFlagEnabled);
		// The arrays are copied into lists only when present, so an absent criterion leaves the
		// filter's default for that field unchanged.
		if (data.name != null) {
			filter.names = CollectionUtil.list(data.name);
		}
		if (data.serial != null) {
			filter.serials = CollectionUtil.list(data.serial);
		}
		if (data.softwareVersions != null) {
			filter.softwareVersions = CollectionUtil.list(data.softwareVersions);
		}
		if (data.dockTags != null) {
			filter.dockTags = CollectionUtil.list(data.dockTags);
		}
		// Scalar criteria are copied without a check, so a null in the request becomes null in the
		// filter.
		filter.configStatus = data.configStatus;
		filter.connected = data.connected;
		filter.family = data.family;
		filter.includeRemote = data.includeRemote;

		// The factory receives the token that the feed logic supplies and builds the subscription
		// from the filter, the current visit and logic, and the frozen flag; the lambda captures
		// the filter and data built above.
		var subscription = FeedLogicSubscription.create(token ->
			new DockControllerSubscription(token, controller, false, filter, getVisit(), getLogic(), data.frozen)
		);

		// The subscription is added to the feed controller before its id is returned, so the
		// client gets an id that is already registered.
		controller.addSubscription(subscription);
		return new CreateSubscriptionResponseAdto(subscription.getId());
	}

	@GET
	@Path("configure")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Get binary file for dock configuration based on provided dock configuration data.")
	@Operation(
			summary = "Returns dock configuration .cfg file.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Dock configuration has been created successfully.",
							content = @Content(
									mediaType = MediaType.APPLICATION_OCTET_STREAM)),
					@ApiResponse(
							responseCode = "400",
							description = "Invalid request"),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(
							responseCode = "403",
							description =
									"The authentication credentials provided has insufficient permissions to " +
											"configure the dock.")
			}
	)
	public Response createConfigurationFileBinary(
			@QueryParam("data")
			@Parameter(schema = @Schema(implementation = DockControllerConfigurationAdto.class))
			DockControllerConfigurationAdto adto
	) {
		// No data query parameter, or one the framework could not convert, leaves adto null and is
		// rejected here.
		if (adto == null) {
			throw noData();
		}

		// The enableBas value from the request is ignored.
		adto.enableBas = null;

		// The conversion runs outside the try block, so its failures are not turned into the 403
		// and 500 responses below.
		DockControllerConfiguration configuration = DockControllerConfiguration.fromAdto(adto);
		try {
			// Creates an API key for the serial and applies the initial settings to the
			// configuration object. This must finish before the gson.toJson call below, because
			// the downloaded file is the serialized configuration after this step.
			getLogic().dockControllerLogic().createApiKeyAndApplyInitSettingsForConfiguration(
					adto.serial, configuration, getAuditSession());
		} catch (DockControllerLogic.DockControllerApiKeyCreationPermissionDeniedException e) {
			// A denied key creation becomes 403 Forbidden; the two generation failures below
			// become 500, and neither response carries the exception's details.
			throw new WebApplicationException(Response.Status.FORBIDDEN);
		} catch (VmaCertificateNotFoundException | DockControllerConfigurationGenerationException e) {
			throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
		}

		// The file name comes straight from the serial: serial "1234" gives "DC1234.cfg", and a
		// null serial gives "DCnull.cfg" through string concatenation.
		String fileName = "DC" + adto.serial + ".cfg";
		// The configuration is sent as UTF-8 JSON bytes, and the file name is passed both as the
		// download name and as the audit template's parameter.
		return createFileDownloadResponseWithAuditTemplateAndParams(
			StringUtil.toUtf8(gson.toJson(configuration)),
			fileName,
			AuditTemplateType.DOCKCONTROLLER_CONFIG_DOWNLOADED,
			fileName);
	}

	@GET
	@Path("smartdock-reset-file")
	@PssPermissionRequired(PssPermission.DOCK_CONTROLLERS_MANAGE)
	@Description("Get binary file used to factory reset the SmartDock with the provided serial.")
	@Operation(
			summary = "Returns SmartDock factory reset file.",
			responses = {
				@ApiResponse(
						responseCode = "200",
						description = "SmartDock factory reset file has been created successfully.",
						content = @Content(
								mediaType = MediaType.APPLICATION_OCTET_STREAM)),
				@ApiResponse(
						responseCode = "400",
						description = "Invalid request"),
				@ApiResponse(
						responseCode = "401",
						description = "Unable to authenticate request. Session may have expired."),
				@ApiResponse(
						responseCode = "403",
						description =
								"The authentication credentials provided has insufficient permissions to " +
								"factory reset the dock.")
			}
	)
	public Response createSmartDockFactoryResetFileBinary(
			@QueryParam("serial")
			@Parameter(description = "Serial number of SmartDock to factory reset")
			String serial
	) {
		// The serial is used as given, with no lookup or validation, and the action is always the
		// fixed string "factory-reset".
		DockControllerSmartDockFactoryResetAdto adto = new DockControllerSmartDockFactoryResetAdto();
		adto.serial = serial;
		adto.action = "factory-reset";

		// Same naming scheme as the configuration file but with a different extension: serial
		// "1234" gives "DC1234.dpcr".
		String fileName = "DC" + adto.serial + ".dpcr";
		return createFileDownloadResponseWithAuditTemplateAndParams(
			StringUtil.toUtf8(gson.toJson(adto)),
			fileName,
			AuditTemplateType.DOCKCONTROLLER_DOCK_CHANGE_REQUEST_DOWNLOADED,
			fileName);
	}

	@GET
	@Path("transfer-station-config")
	@Description("Get transfer station config.")
	@Operation(
			summary = "Returns transfer station config.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "Transfer station config successfully returned.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = TransferStationConfigAdto.class))),
					@ApiResponse(
							responseCode = "400",
							description = "Invalid request"),
					@ApiResponse(
							responseCode = "401",
							description = "Unable to authenticate request. Session may have expired."),
					@ApiResponse(
							responseCode = "403",
							description =
									"The authentication credentials provided has insufficient permissions to " +
											"view transfer station config.")
			}
	)
	public TransferStationConfigAdto getTransferStationConfig() {
		// Runs the lambda through SettingsResource.withLocked, which provides the Settings
		// instance; the agency id comes from that instance, while the public URI is built from
		// getLogic().getSettings().get().
		return SettingsResource.withLocked(this, (Settings s) -> {
			URI emapiUri = BoundaryService.getPublicUri(getLogic().getSettings().get().getWebServerConfig());

			String primaryUploadHost = null;
			Integer primaryUploadPort = null;
			// With no public URI, both host and port stay null. A URI with no explicit port gives
			// -1 from java.net.URI.getPort, so the port can be -1 and not null.
			if (emapiUri != null) {
				primaryUploadHost = emapiUri.getHost();
				primaryUploadPort = emapiUri.getPort();
			}

			return new TransferStationConfigAdto(primaryUploadHost, primaryUploadPort,
					s.getAgencyId());
		});
	}

	/**
	 * A sub-resource locator hidden from the OpenAPI output that builds a new CustomFieldsResource
	 * for the MEDIA family on each request.
	 */
	@Path("customFields")
	@Hidden
	public CustomFieldsResource getCustomFields() {
		return new CustomFieldsResource(getResourceContext(), CustomFieldFamily.MEDIA);
	}

	@GET
	@Path("offload-defaults")
	@PssPermissionRequired
	@Description("Get offload defaults.")
	@Operation(
			summary = "Returns offload defaults.",
			responses = {
				@ApiResponse(
						responseCode = "200",
						description = "Offload defaults returned.",
						content = @Content(
								mediaType = MediaType.APPLICATION_JSON,
								array = @ArraySchema(schema = @Schema(implementation = String.class)))),
				@ApiResponse(
						responseCode = "400",
						description = "Invalid request"),
				@ApiResponse(
						responseCode = "401",
						description = "Unable to authenticate request. Session may have expired."),
				@ApiResponse(
						responseCode = "403",
						description =
								"The authentication credentials provided has insufficient permissions to get offload defaults.")
			}
	)
	public Set<String> getOffloadDefaults() {
		// Returns the set of offload defaults exactly as the dock controller logic builds it for
		// the active custom field, with no filtering here.
		return getLogic().dockControllerLogic().getOffloadDefaultsForActiveCustomField();
	}
}
