/*
 * Reads and saves the device security settings, mainly the admin password. GET builds the DTO
 * under the settings lock, marks it read-only for callers without edit permission, and passes
 * "-(noChange)-" as a placeholder. PUT encrypts and PBKDF2-hashes a changed password, stores both,
 * then returns the GET view.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.hashing.WgPasswordUtil;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.DeviceSecurityAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.PasswordStorage;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Handles Device Security Settings
 */
@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_VIEW)
public class DeviceSecuritySettingsResource extends PssSubResource {
	protected DeviceSecuritySettingsResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	@GET
	public DeviceSecurityAdto getDeviceSecuritySettings() {
		return SettingsResource.withLocked(this, (s) -> 
			new DeviceSecurityAdto(s, !hasPermission(PssPermission.DEVICE_SETTINGS_EDIT),
					"-(noChange)-")
		);
	}

	@PUT 
	@PssPermissionRequired(PssPermission.DEVICE_SETTINGS_EDIT)
	public DeviceSecurityAdto saveDeviceSecuritySettings(DeviceSecurityAdto adto) {
		// Settings are written only inside this branch, so a request that does not update the
		// password saves none of its fields.
		if (PssResource.isPasswordUpdated(adto.adminPassword)) {
			Logic logic = getLogic();
			KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
			final String encryptedPassword;
			final String hashedPassword;

			try {
				// Both values are computed before anything is saved, so a failure here leaves the
				// stored settings unchanged.
				encryptedPassword = encryptor.encrypt(adto.adminPassword);
				hashedPassword = WgPasswordUtil.pbkdf2Hash(adto.adminPassword);
			} catch (ScrambleKeyMissingException | EncryptionFailureException e) { 
				// Error while encrypting password, return to user.
				throw new PssWebApplicationException("errorVehicleAdminPasswordEncrypt");
			} catch (PasswordStorage.HashFailedException e) {
				throw new PssWebApplicationException("errorVehicleAdminPasswordHash");
			}
		
			SettingsResource.updateSettings(this, adto, (s) -> s.updateDeviceSecurity(encryptedPassword,
					hashedPassword));
		}
		
		// The response is read back from the settings rather than echoing the request.
		return getDeviceSecuritySettings();
	}
}
