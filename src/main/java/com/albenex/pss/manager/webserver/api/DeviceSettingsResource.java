/*
 * Serves the device settings sub-resource. The GET builds a DTO from the locked settings. The PUT
 * validates the request, applies every device field through one update call, then re-reads through
 * the GET. The bluetooth POST counts existing Bluetooth pairing profiles outside a proposed MAC
 * prefix, and the download-limit GET reports the download manager's current maximum bandwidth. The
 * class annotation requires view permission for every call, and the PUT and bluetooth POST also
 * require edit permission. Validation finishes before the settings are touched, and its database
 * lookups use read-only contexts that close before the update begins.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.MacAddressRange;
import com.albenex.pss.manager.logic.device.MacAddressRangeType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.BluetoothMacPrefixAdto;
import com.albenex.pss.manager.webserver.api.dto.BluetoothPairingToBeDeleted;
import com.albenex.pss.manager.webserver.api.dto.DeviceSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_VIEW)
public class DeviceSettingsResource extends PssSubResource {
	protected DeviceSettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public DeviceSettingsAdto getDevicesConfig() {
		// This only sets a flag inside the returned DTO. Writes are guarded separately by the edit
		// annotation on the PUT and POST.
		boolean readOnly = !hasPermission(PssPermission.DEVICE_SETTINGS_EDIT);
		// This is true only when the footage-signing certificate logic currently holds a live
		// certificate.
		boolean hasActiveDeviceCA = getLogic().certificateLogic().footageSigningCertLogic().getLiveCertificate().get() != null;
		// The DTO is built inside the withLocked callback, so every field is read from the same
		// settings instance.
		return SettingsResource.withLocked(this, s -> new DeviceSettingsAdto(s, readOnly, hasActiveDeviceCA));
	}

	@PUT
	@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
	public DeviceSettingsAdto saveDevicesConfig(DeviceSettingsAdto adto) {
		// Validation runs first, so any bad-request or application exception is thrown before
		// updateSettings is reached.
		validateDevicesConfig(adto);

		// The arguments are positional. Their order must match the parameter list of
		// updateDevicesSettings, and a new DTO field has no effect until it is passed here.
		SettingsResource.updateSettings(this, adto, settings -> settings.updateDevicesSettings(
			adto.enableDeviceDiscovery, adto.fullBatteryRequired, adto.minChargeTime, adto.defaultDeviceAssignmentMode, adto.externalAppConfigEnabled,
			adto.showQrCodeBootstrapScreen, adto.downloadThrottleSize, adto.mothballedDownloads, adto.partialChargeBattery,
			adto.deviceExpectConnectivityOnCharger, adto.deviceConnectionLossRestartTime, adto.shiftLongFieldTrips, adto.maxShiftTimeMinutes,
			adto.bluetoothMacAddressRange, adto.footageSigningEnabled, adto.downloadOldestFirst,
			adto.defaultOwnerUsername, adto.deviceMaintenanceDockedEnabled,
			adto.deviceScheduledMaintenanceEnabled, adto.deviceScheduledMaintenanceHour,
			adto.missingDeviceThresholdEnabled, adto.missingDeviceThresholdHours, adto.shutdownWhenCharged, adto.deviceDefaultProfileFamily,
			adto.unassignedRecordingEnabled, adto.unassignedRecordingUsername, adto.includeAllButtonPressesInAuditLog
		));

		// The response is rebuilt from stored settings rather than echoed from the request, which
		// also recomputes readOnly and hasActiveDeviceCA.
		return getDevicesConfig();
	}

	private void validateDevicesConfig(DeviceSettingsAdto adto) {
		// Both bounds are inclusive: 0 and 999 pass, while -1 and 1000 are rejected.
		if (adto.minChargeTime < 0 || adto.minChargeTime > 999)
			throw badRequest("minChargeTime not be outside the range 0-999");
		// Zero and negative values are rejected, and no upper bound is applied.
		if (adto.downloadThrottleSize < 1)
			throw badRequest("downloadThrottleSize must not be less than 1");
		// The restart time is checked only when connectivity on the charger is expected. For
		// example, 4 passes when the flag is false but fails when it is true. The accepted range
		// is 5 to 3600 inclusive.
		if (adto.deviceExpectConnectivityOnCharger && (adto.deviceConnectionLossRestartTime < 5 || adto.deviceConnectionLossRestartTime > 3600))
			throw badRequest("deviceConnectionLossRestartTime must be in the range of 5 seconds to 1 hour");
		if (adto.deviceDefaultProfileFamily == null)
			throw badRequest("deviceDefaultProfileFamily must not be null");

		// The incompatibility is checked before the username. A request with both flags set and no
		// username therefore reports the incompatibility.
		if (adto.unassignedRecordingEnabled && adto.shiftLongFieldTrips)
			throw badRequest("errorUnassignedRecordingIncompatibleWithShiftLongFieldTrips");
		else if (adto.unassignedRecordingEnabled) {
			if (StringUtil.isEmpty(adto.unassignedRecordingUsername))
				throw badRequest("errorUnassignedRecordingUsernameRequired");
			// The user and role lookups share one read-only context, and try-with-resources closes
			// it even when one of the exceptions below is thrown.
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				PssUserOrGroup user = ctxt.db.pssUsers.findUserByNameInitialized(adto.unassignedRecordingUsername, false);
				if (user == null)
					throw new PssWebApplicationException("errorUnassignedRecordingUserNotFound");
				// The role is looked up by this literal name. If no such role exists, every user
				// fails the check.
				PssRole deviceOperatorRole = ctxt.db.pssRoles.find("Device operator");
				if (deviceOperatorRole == null || !user.getRoles().contains(deviceOperatorRole))
					throw new PssWebApplicationException("errorUnassignedRecordingUserNotDeviceOperator");
			}
		} else if (!StringUtil.isEmpty(adto.unassignedRecordingUsername))
			throw badRequest("errorUnassignedRecordingUsernameNotAllowed");

		if (StringUtil.isEmpty(adto.defaultOwnerUsername))
			throw badRequest("defaultOwnerUsername is required");

		if (!StringUtil.isEmpty(adto.defaultOwnerUsername)) {
			try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
				// The default owner only has to exist as a user. Unlike the unassigned-recording
				// user, no role is checked.
				if (ctxt.db.pssUsers.findUserByName(adto.defaultOwnerUsername,true) == null)
					throw new PssWebApplicationException("errorDefaultOwnerUsernameNotValidUser");
			}
		}
	}

	@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
	@POST
	@Path("bluetooth")
	public BluetoothPairingToBeDeleted bluetoothMacRangeChange(BluetoothMacPrefixAdto adto) {
		// Runs in a read-only context and only returns a count, so it can preview the effect of a
		// prefix before the settings are saved.
		try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
			// A prefix that cannot be parsed throws MacAddressRangeParseException, which the catch
			// below turns into errorBluetoothMacInvalid.
			MacAddressRange range = new MacAddressRange(adto.macPrefix, MacAddressRangeType.BLUETOOTH);

			BluetoothPairingToBeDeleted bluetooth = new BluetoothPairingToBeDeleted();
			bluetooth.toDeleteCount = ctxt.db.bleProfileDao.countOutOfRangeBluetoothPairingProfiles(range);
			return bluetooth;
		}
		catch (MacAddressRange.MacAddressRangeParseException e) {
			throw new PssWebApplicationException("errorBluetoothMacInvalid");
		}
	}

	@GET
	@Path("current-download-limit")
	public CurrentDownloadLimitAdto getCurrentDownloadLimit() {
		CurrentDownloadLimitAdto adto = new CurrentDownloadLimitAdto();
		// The value is read from the download manager at each request, not from the stored
		// settings DTO.
		adto.downloadLimit = getLogic().getDownloadManager().getMaxBandwidth();
		return adto;
	}

	/**
	 * Wraps the single limit in an object so the endpoint returns a JSON body with one named
	 * field.
	 */
	public static class CurrentDownloadLimitAdto {
		public long downloadLimit;
	}
}
