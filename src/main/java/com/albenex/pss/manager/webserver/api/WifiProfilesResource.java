/*
 * Serves the REST endpoints for WiFi network profiles: fetching one, listing all, giving an
 * unsaved template, creating, editing, soft-deleting and exporting a profile as a JSON download.
 * Writing endpoints follow one path: validateWifiProfile checks the body, a writing context is
 * opened, checkForDuplicateName and validateWifiNetwork check the request, updateProfileFromAdto
 * copies the DTO onto the entity, the change is audited, and a configuration-change notice is
 * queued to run on commit. The static gson instance is shared by every request, both to snapshot
 * profiles for auditing and to serialize exports.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiSecurity;
import com.albenex.pss.manager.logic.device.WiFiProfileUtility;
import com.albenex.pss.manager.logic.device.WifiProfileAllowedActions;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBase;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.WifiNetworkAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiProfileAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * Endpoints without their own permission annotation carry only the view permission declared here;
 * the edit, create and export endpoints declare their own permissions.
 */
@Controller
@Tag(name = "Network Profiles")
@IncludeInWadl
@IncludeInOpenApi
@Description(title = "Network Profiles", value = "The network profiles resource represents network profiles in the system, and can be used to view, edit, import or export network profiles.")
@PssPermissionRequired(PssPermission.WIFI_PROFILES_VIEW)
@SecurityRequirements({
	@SecurityRequirement(name = "Api-Key-Basic"),
	@SecurityRequirement(name = "Api-Key-Digest")
})
public class WifiProfilesResource extends PssSubResource {

	// Serves two jobs: a JSON round trip in updateProfile makes an independent snapshot for the
	// audit diff, and export serializes the DTO that becomes the download.
	private static final Gson gson = MetadataGsonBuilder.createSimpleGson();

	// Only deleteProfile logs through this; create and update audit through
	// auditLogic().auditDifference, and export audits through the inherited file-download helper.
	private final AuditLogger auditLogger;

	public WifiProfilesResource(PssResourceContext resourceContext, AuditLogger auditLogger) {
		super(resourceContext);
		this.auditLogger = auditLogger;
	}

	@Path("/{profileId:\\d+}")
	@GET
	@Description("Generate information for specified network profile.")
	@Operation(summary = "Generates information for network profile specified by profileId path parameter.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = WifiProfileAdto.class))),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token"),
		@ApiResponse(responseCode = "404", description = "Network profile does not exist")
	})
	public WifiProfileAdto getProfile(@PathParam("profileId") long profileId) {
		// The DTO is built inside the try block, so the profile is read while the read-only
		// context is still open.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
			return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
		}
	}

	// A missing profile and a soft-deleted one give the same 404, so get, update, delete and the
	// copyFromId lookup all treat a deleted profile as absent.
	private WifiProfile getWifiProfileIfExists(long profileId, PssHibernateThreadContext ctxt) {
		WifiProfile profile = ctxt.db.wifiProfiles.get(profileId);
		if (profile == null || profile.isDeleted()) {
			throw new WebApplicationException(Status.NOT_FOUND);
		}
		return profile;
	}

	@Path("/template")
	@GET
	@Description("Generate a template from which to create a new network profile")
	@Operation(summary = "Generate a template from which to create a new network profile", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = WifiProfileAdto.class)))),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token")
	})
	public WifiProfileAdto getTemplateProfile() {
		// The default profile is built in memory and never saved, so the template has no stored
		// id.
		WifiProfile profile = WifiProfile.createDefault();
		return new WifiProfileAdto(profile, null, getAllowedActions(), false);
	}

	@Path("/{profileId:\\d+}")
	@PUT
	@PssPermissionRequired(PssPermission.WIFI_PROFILES_EDIT)
	@Description("Edit the specified network profile.")
	@Operation(summary = "Edit the network profile specified by profileId path parameter.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = WifiProfileAdto.class))),
		@ApiResponse(responseCode = "400", description = "Invalid request data eg. missing data, no name provided for profile, duplicate name or invalid SSID."),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token"),
		@ApiResponse(responseCode = "404", description = "Network profile does not exist")
	})
	public WifiProfileAdto updateProfile(@PathParam("profileId") long profileId, WifiProfileAdto profileAdto) {
		// Runs before any context is opened, so a null body or a blank name is rejected with 400
		// without touching the store; later steps call name.trim() and rely on this check.
		validateWifiProfile(profileAdto);
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
			// The snapshot must be taken before updateProfileFromAdto changes the entity, because
			// auditDifference compares this copy with the edited profile to find what changed.
			WifiProfile copyProfile = gson.fromJson(gson.toJson(profile), WifiProfile.class);
			// Passing the profile's own id means keeping its current name is not reported as a
			// duplicate.
			checkForDuplicateName(profileId, profileAdto.name);
			// Each non-placeholder network must have SSID bytes of length 1 to 32 before
			// updateProfileFromAdto wraps those bytes in a ByteBuffer.
			profileAdto.networks.forEach(WifiProfilesResource::validateWifiNetwork);
			updateProfileFromAdto(profile, profileAdto);
			// Runs after the fields are updated, so a profile that is already the default is set
			// again with its new values.
			setDefaultProfileIfRequired(profile, profileAdto);
			getLogic().auditLogic().auditDifference(copyProfile, profile, getAuditSession(), AuditEntry.EventType.WIFI_PROFILE_UPDATED);
			// The notice is registered to run on commit and is not sent directly, so nothing is
			// announced if the commit fails.
			ctxt.onCommit(() -> fireConfigurationChanged(profile));
			ctxt.commit();

			return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
		}
	}

	// A null id marks a new profile, so any stored name that matches is a conflict. For an update,
	// only the profile's own record is skipped. Example: a request for " Office " with id null
	// fails when a stored profile is named "Office", while "office" passes.
	private void checkForDuplicateName(Long id, String name) {
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			for (WifiProfile p : ctxt.db.wifiProfiles.findAll()) {
				// The requested name is trimmed as it will be stored, names are compared without
				// case folding, and deleted profiles are still included in the check.
				if (p.getName().equals(name.trim()) && (id == null || !id.equals(p.getId()))) {
					throw new PssWebApplicationException("networkProfileErrorDuplicateName");
				}
			}
		}
	}

	// Placeholder entries stand in for user networks and have no SSID, so they skip both checks.
	// Example: a 33-byte SSID gives networkProfileErrorLongSSID, and an empty one gives a 400 with
	// a plain message.
	static void validateWifiNetwork(WifiNetworkAdto network) throws PssWebApplicationException {
		if (!network.isUserNetworksPlaceholder) {
			if (network.getSsidBytes() == null || network.getSsidBytes().length == 0) {
				throw badRequest("Empty network SSID not valid");
			}

			if (network.getSsidBytes().length > 32) {
				throw new PssWebApplicationException("networkProfileErrorLongSSID");
			}
		}
	}

	@Path("/{profileId:\\d+}")
	@DELETE
	@PssPermissionRequired(PssPermission.WIFI_PROFILES_EDIT)
	@Description("Delete the specified network profile.")
	@Operation(summary = "Delete the network profile specified by profileId.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles"),
		@ApiResponse(responseCode = "400", description = "Invalid request eg. attempting to delete the default profile"),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token"),
		@ApiResponse(responseCode = "404", description = "Network profile does not exist")
	})
	public void deleteProfile(@PathParam("profileId") long profileId) {
		// getWifiProfileIfExists has already rejected deleted profiles, so this call deletes a
		// live profile that is not the default.
		Logic logic = getLogic();
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			WifiProfile profile = getWifiProfileIfExists(profileId, ctxt);
			// The current default profile cannot be deleted; another profile must be made the
			// default first.
			if (ObjectUtil.areEqual(profile, logic.getDefaultWifiProfile())) {
				throw new PssWebApplicationException("settingsGroupNetworkProfileCantDeleteDefaultError");
			}
			if (!profile.isDeleted()) {
				// The deletion is soft: the row stays stored with a timestamp, and
				// getWifiProfileIfExists treats it as missing from then on. getProfileList applies
				// no isDeleted filter of its own.
				profile.setDeletionTimeStamp(new Date());
				profile.incrementGlobalVersion();
			}
			// The audit entry records the profile's name, which stays readable after the soft
			// delete.
			auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()), AuditTemplateType.WIFI_PROFILE_DELETED, profile.getName());
			ctxt.onCommit(() -> fireConfigurationChanged(profile));
			ctxt.commit();
		}
	}

	@POST
	@PssPermissionRequired({
		PssPermission.WIFI_PROFILES_EDIT,
		PssPermission.WIFI_PROFILE_IMPORT
	})
	@Description("Create a new network profile.")
	@Operation(summary = "Create a new network profile from the provided request data.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = WifiProfileAdto.class))),
		@ApiResponse(responseCode = "400", description = "Invalid request eg. missing data, missing or duplicate name."),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token")
	})
	public WifiProfileAdto createProfile(WifiProfileAdto profileAdto) {
		// Same order as updateProfile, except there is no snapshot: auditDifference gets null as
		// the old state, so the whole new profile is recorded as created.
		validateWifiProfile(profileAdto);
		try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
			checkForDuplicateName(null, profileAdto.name);
			profileAdto.networks.forEach(WifiProfilesResource::validateWifiNetwork);

			WifiProfile profile = new WifiProfile();
			updateProfileFromAdto(profile, profileAdto);
			getLogic().auditLogic().auditDifference(null, profile, getAuditSession(), AuditEntry.EventType.WIFI_PROFILE_CREATED);
			// setDefaultProfileIfRequired comes after save, so the default can only be pointed at
			// a profile that has already been handed to the store.
			ctxt.db.wifiProfiles.save(profile);
			setDefaultProfileIfRequired(profile, profileAdto);
			ctxt.onCommit(() -> fireConfigurationChanged(profile));
			ctxt.commit();
			return new WifiProfileAdto(profile, getLogic().getDefaultWifiProfile(), getAllowedActions(), false);
		}
	}

	// A null body gives a bare 400. A name that trims to null, such as "   ", gives a 400 with a
	// message.
	private void validateWifiProfile(WifiProfileAdto profileAdto) {
		if (profileAdto == null) {
			throw new WebApplicationException(Status.BAD_REQUEST);
		}
		if (StringUtil.trimToNull(profileAdto.name) == null) {
			throw badRequest("Wifi-profile name is empty");
		}
	}

	@GET
	@Description("Get list of all network profiles.")
	@Operation(summary = "Get list of all network profiles.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_JSON, array = @ArraySchema(schema = @Schema(implementation = WifiProfileAdto.class)))),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token")
	})
	public List<WifiProfileAdto> getProfileList() {
		// Each profile from findAll becomes a DTO, all sharing the default profile read once
		// before the loop.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			WifiProfile defaultProfile = getLogic().getDefaultWifiProfile();
			ArrayList<WifiProfileAdto> result = new ArrayList<>();
			for (WifiProfile profile : ctxt.db.wifiProfiles.findAll()) {
				result.add(new WifiProfileAdto(profile, defaultProfile, getAllowedActions(), false));
			}
			return result;
		}
	}

	@POST
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Path("export")
	@PssPermissionRequired(PssPermission.WIFI_PROFILE_EXPORT)
	@Operation(summary = "Export a specific network profile as a JSON file.", responses = {
		@ApiResponse(responseCode = "200", description = "Network profiles", content = @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM)),
		@ApiResponse(responseCode = "400", description = "Invalid request eg. no target profile specified"),
		@ApiResponse(responseCode = "401", description = "Missing authentication header"),
		@ApiResponse(responseCode = "403", description = "Expired or invalid token")
	})
	public Response export(
			@FormParam("name") String name,
			@FormParam("id") Long id) {
		// The file-name timestamp is hours, minutes and seconds followed by day, month and year,
		// taken from the server clock at request time.
		DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
		Date date = new Date();

		WifiProfile copyProfile;
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// A missing id in the form gives a 400; deleted profiles are still exported.
			if (id == null) {
				// A missing id and an unknown id both give 400 rather than 404. Because get is
				// used here and not getWifiProfileIfExists, a soft-deleted profile can still be
				// exported.
				throw new WebApplicationException(Status.BAD_REQUEST);
			}
			copyProfile = ctxt.db.wifiProfiles.get(id.longValue());
			if (copyProfile == null) {
				throw new WebApplicationException(Status.BAD_REQUEST);
			}
		}

		// The stored id and the caller's allowed actions are cleared so the file holds only the
		// portable profile content, tagged with the import purpose marker.
		WifiProfileAdto adto = new WifiProfileAdto(copyProfile, null, getAllowedActions(), true);
		adto.id = null;
		adto.allowedActions = null;
		adto._import_purpose = WifiProfileAdto.IMPORT_PURPOSE_TYPE;

		// The form's name is used only for the file name and the audit entry and is never checked
		// against the profile's own name. toSafeFileName is applied before it goes into the file
		// name.
		String fileName = "network-profile-" + StringUtil.toSafeFileName(name) + "-" + dateFormat.format(date) + ".json";

		// The DTO is serialized with the shared gson and sent as UTF-8 bytes. The helper is given
		// both the profile name and the file name for the export audit entry.
		return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(gson.toJson(adto)), fileName,
						AuditTemplateType.WIFI_PROFILE_EXPORTED, name, fileName);
	}

	// Shared by create and update. It rejects requests, mutates the entity and bumps its global
	// version; the callers decide whether to save and commit.
	private void updateProfileFromAdto(WifiProfile profile, WifiProfileAdto adto) {
		//Check for duplicate SSIDs
		Set<ByteBuffer> occurringSsids = new HashSet<>();
		for (WifiNetworkAdto networkAdto : adto.networks) {
			// Java arrays compare by identity, so each SSID is wrapped in a ByteBuffer, which
			// compares by content. Example: two networks whose SSIDs are the same bytes make the
			// second add return false, giving a 400. Placeholders take no part.
			if (!networkAdto.isUserNetworksPlaceholder && !occurringSsids.add(ByteBuffer.wrap(networkAdto.getSsidBytes()))) {
				throw badRequest("Duplicate ssid " + networkAdto.ssid);
			}
		}

		// The name is trimmed here just as checkForDuplicateName trims it, so the stored name is
		// exactly the one that was checked.
		profile.setName(adto.name.trim());
		profile.setEnableLiveStreaming(adto.enableLiveStreaming);
		profile.setEnableWifiDownload(adto.enableWifiDownload);
		profile.setStreamingServerEnabled(adto.streamingServerEnabled);
		profile.setLteEnabled(adto.lteEnabled);

		if (adto.settingOverrides != null) {
			try {
				// The overrides are parsed only to prove they are valid JSON; the parsed result is
				// thrown away and the original string is stored. Any failure, including runtime
				// errors, becomes a PssWebApplicationException carrying the parser message.
				MetadataGsonBuilder.createWebApiGson(false).fromJson(adto.settingOverrides, Object.class);
			} catch (Throwable t) {
				throw new PssWebApplicationException("errorInvalidSettingsOverrides", t.getMessage());
			}
		}

		// A null overrides value is stored as an empty string, not null.
		profile.setSettingOverrides(adto.settingOverrides == null ? "" : adto.settingOverrides);

		//Fill in previous network credentials if "copy from id" is defined.
		if (adto.copyFromId != null) {
			// The source profile must exist and not be deleted, or the whole request fails with
			// 404. Its networks are reduced to their network parts, without behaviour, before
			// copying.
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				List<WifiNetworkBase> wifiNetworksCopy = getWifiProfileIfExists(adto.copyFromId, ctxt).getNetworks().stream()
																						.map(WifiNetworkWithBehaviour::getNetwork)
																						.collect(Collectors.toList());

				// The list passed is a new ArrayList, but its elements are the same DTO objects,
				// so only changes made to the elements reach adto.networks.
				WiFiProfileUtility.copyWiFiNetworks(new ArrayList<>(adto.networks), wifiNetworksCopy);
			}
		}
		// The profile's current networks are passed in before setNetworks replaces them, because
		// unchanged keys are looked up in them by SSID.
		List<WifiNetworkWithBehaviour> wifiNetworks = getNetworkListFromNetworkAdtoList(adto.networks, profile.getNetworks());
		profile.setNetworks(wifiNetworks);

		// The position is cleared first, so a request with no placeholder removes any earlier
		// user-network slot. Only the first placeholder is used. Example: [A, placeholder, B]
		// gives position 1, while the stored list is [A, B].
		profile.setUserNetworkPosition(null);
		for (WifiNetworkAdto networkAdto : adto.networks) {
			if (!networkAdto.isUserNetworksPlaceholder) {
				continue;
			}
			profile.setUserNetworkPosition(adto.networks.indexOf(networkAdto));
			// The user-network behaviour flags come from profile-level DTO fields, not from the
			// placeholder entry.
			WifiNetworkBehaviour behaviour = profile.getUserNetworkBehaviour();
			behaviour.setStreamingEnabled(adto.userNetworkStreamingEnabled);
			behaviour.setUploadEnabled(adto.userNetworkUploadEnabled);
			behaviour.setDockingAllowed(adto.userNetworkDockingAllowed);
			behaviour.setPss4StreamingEnabled(adto.userNetworkPss4StreamingEnabled);
			behaviour.setPss4UploadEnabled(adto.userNetworkPss4UploadEnabled);
			behaviour.setPss4DockingAllowed(adto.userNetworkPss4DockingAllowed);
			break;
		}

		// The global version is raised on every create and update, even when no field changed.
		profile.incrementGlobalVersion();
	}

	// Turns DTO networks into entity pairs in request order and leaves out placeholders. A null
	// list gives an empty list. Any invalid network aborts the whole conversion, so the profile is
	// not left with a partial list.
	static List<WifiNetworkWithBehaviour> getNetworkListFromNetworkAdtoList(List<? extends WifiNetworkAdto> networkAdtoList, List<WifiNetworkWithBehaviour> currentNetworks) {
		List<WifiNetworkWithBehaviour> networkList = new ArrayList<>();
		if (networkAdtoList == null) {
			return networkList;
		}

		for (WifiNetworkAdto networkAdto : networkAdtoList) {
			if (networkAdto.isUserNetworksPlaceholder) {
				continue;
			}

			// Rejects a null SSID, a null security, or a new non-open network sent without
			// keyText. Example: a new wpa2_psk entry with keyText null gives 400, while an
			// existing entry without a key is allowed so its stored key can be reused.
			if (networkAdto.getSsidBytes() == null || !(networkAdto.security == WifiSecurity.open || networkAdto.keyText != null ||
																						 !networkAdto.isNew) || networkAdto.security == null) {
				throw new WebApplicationException(Status.BAD_REQUEST);
			}

			WifiNetworkWithBehaviour network = new WifiNetworkWithBehaviour(new WifiNetwork(), new WifiNetworkBehaviour());
			network.getNetwork().setSsid(networkAdto.getSsidBytes());

			// For an existing network, an empty key or the "-(noChange)-" marker means "keep the
			// stored key". It is taken from the current network whose SSID bytes match. If none
			// matches, keyText stays as sent and goes through the checks below.
			if ((StringUtil.isEmpty(networkAdto.keyText) || StringUtil.areEqual(networkAdto.keyText, "-(noChange)-")) && !networkAdto.isNew) {
				//Look up key of existing network config
				for (WifiNetworkWithBehaviour n : currentNetworks) {
					if (Arrays.equals(n.getNetwork().getSsid(), network.getNetwork().getSsid())) {
						// The stored key is written back into the request DTO, so the checks below
						// see it like a key sent by the client.
						networkAdto.keyText = n.getNetwork().getKeyText();
						break;
					}
				}
			}
			network.getNetwork().setSecurity(networkAdto.security);

			if (networkAdto.security.equals(WifiSecurity.wep)) {
				throw badRequest("WEP security is no longer supported");
			} else if (networkAdto.security.equals(WifiSecurity.wpa_psk) || networkAdto.security.equals(WifiSecurity.wpa2_psk)) {
				//Check key text length and characters
				if (networkAdto.keyText == null || networkAdto.keyText.length() < 8 || networkAdto.keyText.length() > 63 || !StringUtil.isPrintableAscii(networkAdto.keyText)) {
					throw new WebApplicationException(Status.BAD_REQUEST);
				}
				network.getNetwork().setKeyText(networkAdto.keyText);
				network.getNetwork().setKeyType(WifiKeyType.passphrase);
			} else if (networkAdto.security == WifiSecurity.wpa2_peap_mschapv2) {
				//Check identity and password
				String identity = StringUtil.trimToEmpty(networkAdto.identity);
				String keyText = StringUtil.trimToEmpty(networkAdto.keyText);
				if (!WifiKey.validateIdentity(identity) || !WifiKey.validatePassword(keyText)) {
					throw new WebApplicationException(Status.BAD_REQUEST);
				}

				//Set key text and identity
				network.getNetwork().setAuthIdentity(identity);
				network.getNetwork().setKeyText(keyText);
				network.getNetwork().setKeyType(WifiKeyType.none);
			} else {
				// Any other security mode clears the key text and key type, so a key left over
				// from an earlier mode is not kept.
				network.getNetwork().setKeyText(null);
				network.getNetwork().setKeyType(WifiKeyType.none);
			}

			// Each network gets a new threshold. With no DTO threshold, or with it disabled, the
			// percent and time keep the constructor's values.
			SignalThreshold signalThreshold = new SignalThreshold();

			if (networkAdto.signalThreshold != null) {
				signalThreshold.setEnabled(networkAdto.signalThreshold.enabled);
				if (networkAdto.signalThreshold.enabled) {
					signalThreshold.setSignal_percent(networkAdto.signalThreshold.signalPercent);
					signalThreshold.setTime_s(networkAdto.signalThreshold.timeS);
				}
			}
			network.getNetwork().setSignalThreshold(signalThreshold);

			network.getNetwork().setHidden(networkAdto.isHidden);

			// Setting both ignore flags on the same network is rejected with 400 before either is
			// stored.
			if (networkAdto.ignore24xxMhz && networkAdto.ignore5xxxMhz) {
				throw new WebApplicationException(Status.BAD_REQUEST);
			}
			network.getNetwork().setIgnore24xxMhz(networkAdto.ignore24xxMhz);
			network.getNetwork().setIgnore5xxxMhz(networkAdto.ignore5xxxMhz);

			// Behaviour flags are copied one to one for each network; the user-network
			// placeholder's flags are set separately in updateProfileFromAdto.
			network.getBehaviour().setStreamingEnabled(networkAdto.streamingEnabled);
			network.getBehaviour().setUploadEnabled(networkAdto.uploadEnabled);
			network.getBehaviour().setDockingAllowed(networkAdto.dockingAllowed);
			network.getBehaviour().setPss4DockingAllowed(networkAdto.pss4DockingAllowed);
			network.getBehaviour().setPss4StreamingEnabled(networkAdto.pss4StreamingEnabled);
			network.getBehaviour().setPss4UploadEnabled(networkAdto.pss4UploadEnabled);

			networkList.add(network);
		}
		return networkList;
	}

	private void setDefaultProfileIfRequired(WifiProfile profile, WifiProfileAdto profileAdto) {
		// A false isDefault never unsets the current default. It is only re-applied when this
		// profile already is the default, so the stored default points at the edited entity.
		if (profileAdto.isDefault || ObjectUtil.areEqual(profile, getLogic().getDefaultWifiProfile())) {
			getLogic().setDefaultWifiProfile(profile, getAuditSession());
		}
	}

	private void fireConfigurationChanged(WifiProfile profile) {
		ConfigChangeInfo changes = new ConfigChangeInfo();
		changes.wifiProfilesUpdated = true;
		// Map.of throws on a null key, so this runs on commit, after the profile has been saved
		// and can have an id.
		changes.updatedWifiProfiles = Map.of(profile.getId(), profile);
		getLogic().fireConfigurationChanged(changes);
	}

	private WifiProfileAllowedActions getAllowedActions() {
		// A new object is built from the current visit on every call, including once per profile
		// in getProfileList.
		return new WifiProfileAllowedActions(getVisit());
	}

}
