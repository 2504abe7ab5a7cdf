/*
 * Reads and writes the antivirus scan policy in the global settings. GET copies the stored policy
 * into AntivirusPolicySettingsAdto and masks the API key. PUT checks the request and converts it
 * to AntivirusPolicySettings with the certificate logic's encryptor, before taking the settings
 * lock. Settings.updateAntivirusPolicy then reports whether anything changed, and only then is the
 * change saved through settingsLogic. PUT answers with a fresh read of the stored policy.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.webserver.api.dto.AntivirusPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * The antivirus (OPSWAT) scan policy for imported files (/api/settings/antivirus-policy). The API
 * key is never sent out: a stored key is shown as "-(noChange)-", and sending that marker back
 * keeps the stored key.
 */
@PssPermissionRequired(PssPermission.ANTIVIRUS_POLICY_VIEW)
public class AntivirusPolicySettingsResource extends PssSubResource {

    /**
     * Shown in GET answers instead of a stored API key.
     */
    private static final String KEY_UNCHANGED = "-(noChange)-";

    protected AntivirusPolicySettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public AntivirusPolicySettingsAdto getAntivirusPolicySettings() {
        AntivirusPolicySettings policy = getLogic().getSettings().get().getAntivirusPolicySettings();
        AntivirusPolicySettingsAdto adto = new AntivirusPolicySettingsAdto();
        // With no policy stored, every field of the answer keeps the DTO's default.
        if (policy != null) {
            adto.opswatEnabled = policy.opswatEnabled;
            adto.opswatApiUrl = policy.opswatApiUrl;
            adto.opswatScanMaxSize = policy.opswatScanMaxSize;
            adto.opswatScanModeMedia = policy.opswatScanModeMedia;
            adto.opswatScanModeNonMedia = policy.opswatScanModeNonMedia;
            // A null key means none is stored; the marker means one is.
            adto.opswatApiKey = StringUtil.isEmpty(policy.opswatApiKey) ? null : KEY_UNCHANGED;
        }
        return adto;
    }

    @PUT
    @PssPermissionRequired(PssPermission.ANTIVIRUS_POLICY_EDIT)
    public AntivirusPolicySettingsAdto updateAntivirusPolicySettings(AntivirusPolicySettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // The URL is required only when scanning is enabled.
        if (adto.opswatEnabled && StringUtil.isEmpty(adto.opswatApiUrl)) {
            throw badRequest("Missing OPSWAT API URL");
        }
        // These rules hold whether or not scanning is enabled: a negative size limit, or a missing
        // scan mode for media or non-media files, is refused.
        if (adto.opswatScanMaxSize < 0 || adto.opswatScanModeMedia == null || adto.opswatScanModeNonMedia == null) {
            throw badRequest("Invalid scan settings");
        }
        AntivirusPolicySettings policy;
        try {
            // The policy is built and the key encrypted before the lock is taken. An encryption
            // failure therefore answers errorAntivirusApiKeyEncrypt without touching the settings.
            policy = AntivirusPolicySettings.fromAdto(getLogic().certificateLogic().getEncryptor(), adto);
        } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
            throw new PssWebApplicationException("errorAntivirusApiKeyEncrypt");
        }
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            // updateAntivirusPolicy returns whether the settings changed, and only a change leads
            // to updateSettings.
            if (settings.updateAntivirusPolicy(policy)) {
                SettingsValidator.SettingsUpdateReport report = getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
                if (!report.isOk()) {
                    // A report that is not ok answers 400 with a plain message.
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
                }
            }
        }
        return getAntivirusPolicySettings();
    }
}
