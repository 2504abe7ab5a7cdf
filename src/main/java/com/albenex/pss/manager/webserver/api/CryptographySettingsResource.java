/*
 * Reads and saves the FIPS mode flag of the server settings. The GET reads it from the current
 * settings. The PUT checks the licence, then locks the settings for update and applies the sent
 * flag to the new copy. When that changes something, it runs the settings update with the caller's
 * audit session. A failed update report answers 400, and the result is read again through the GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.webserver.api.dto.CryptographyAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * The cryptography settings (/api/settings/cryptography): whether FIPS mode is on. Turning it on
 * needs the FIPS licence feature.
 */
@PssPermissionRequired(PssPermission.CRYPTOGRAPHY_SETTINGS_VIEW)
public class CryptographySettingsResource extends PssSubResource {

    protected CryptographySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public CryptographyAdto getCryptographySettings() {
        CryptographyAdto adto = new CryptographyAdto();
        adto.enabledFips = getLogic().getSettings().get().getEnabledFips();
        return adto;
    }

    @PUT
    @PssPermissionRequired(PssPermission.CRYPTOGRAPHY_SETTINGS_EDIT)
    public CryptographyAdto updateCryptographySettings(CryptographyAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // Only a request to turn FIPS on is checked against the licence, so turning it off passes
        // even without the feature.
        if (adto.enabledFips && !PssOptionalFeature.hasFips()) {
            throw forbidden("FIPS mode is not licensed");
        }
        // The try-with-resources releases the settings lock on every exit, including the 400
        // thrown below.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            // When this returns false, the update and its audit are skipped.
            if (lockedSettings.getNew().updateCryptographySettings(adto)) {
                SettingsValidator.SettingsUpdateReport report = getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
                if (!report.isOk()) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
                }
            }
        }
        // Read after the lock is released, so the answer shows the stored value.
        return getCryptographySettings();
    }
}
