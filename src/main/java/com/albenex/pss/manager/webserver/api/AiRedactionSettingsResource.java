/*
 * Reads and writes the assisted redaction part of the global settings. GET builds the JSON from
 * the current settings and hides the API key behind a marker. PUT validates the request, then
 * builds a fresh AiRedactionSettings under the settings update lock. It keeps or encrypts the key
 * and writes through settingsLogic only when something changed. It answers with a fresh GET, so
 * the caller sees what is stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.AiRedactionSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * The assisted (AI) redaction service settings (/api/settings/ai-redaction): whether it is used,
 * the service address, tenant and project group, and the API key. The key is stored encrypted and
 * never sent out ("-(noChange)-" stands for a stored key, and sending it back keeps it).
 */
@PssPermissionRequired(PssPermission.AI_REDACTION_SETTINGS_VIEW)
public class AiRedactionSettingsResource extends PssSubResource {

    /**
     * Sent in place of a stored key. On PUT, this value, like a null key, keeps the stored
     * encrypted key.
     */
    private static final String KEY_UNCHANGED = "-(noChange)-";

    /** Web API JSON for the assisted redaction settings. */
    public static class AiRedactionSettingsAdto {
        public boolean aiRedactionEnabled;
        public String apiKey;
        public String tenantId;
        public String baseUrl;
        public String projectGroupName;
        public boolean readOnly;
    }

    protected AiRedactionSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public AiRedactionSettingsAdto getAiRedactionSettings() {
        AiRedactionSettings settings = getLogic().getSettings().get().getAiRedactionSettings();
        AiRedactionSettingsAdto adto = new AiRedactionSettingsAdto();
        adto.aiRedactionEnabled = settings.aiRedactionEnabled;
        // A null apiKey in the answer means no key is stored; the marker means one is.
        adto.apiKey = StringUtil.isEmpty(settings.apiKey) ? null : KEY_UNCHANGED;
        adto.tenantId = settings.tenantId;
        adto.baseUrl = settings.baseUrlCalipsaService;
        adto.projectGroupName = settings.projectGroupName;
        // The caller only needs view permission to get here, so readOnly tells the client whether
        // it may also edit.
        adto.readOnly = !hasPermission(PssPermission.AI_REDACTION_SETTINGS_EDIT);
        return adto;
    }

    @PUT
    @PssPermissionRequired(PssPermission.AI_REDACTION_SETTINGS_EDIT)
    public AiRedactionSettingsAdto updateAiRedactionSettings(AiRedactionSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // Address and tenant are required only when the service is being enabled; disabling with
        // empty fields is accepted.
        if (adto.aiRedactionEnabled && (StringUtil.isEmpty(adto.baseUrl) || StringUtil.isEmpty(adto.tenantId))) {
            throw badRequest("Missing assisted redaction service address or tenant");
        }
        // The try-with-resources releases the update lock on every path, including the 400 answers
        // thrown inside it.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            // The old values come from getNew() of the lock, the same settings object the change
            // is written into and saved from.
            AiRedactionSettings old = lockedSettings.getNew().getAiRedactionSettings();
            AiRedactionSettings updated = new AiRedactionSettings();
            updated.aiRedactionEnabled = adto.aiRedactionEnabled;
            // trimToNull turns blank text into null, so an empty field and a missing one are
            // stored the same way and compare equal.
            updated.tenantId = StringUtil.trimToNull(adto.tenantId);
            updated.baseUrlCalipsaService = StringUtil.trimToNull(adto.baseUrl);
            updated.projectGroupName = StringUtil.trimToNull(adto.projectGroupName);
            // A null key and the marker both keep the old encrypted key. Any other value is
            // treated as a new plain key and encrypted before it is stored.
            if (adto.apiKey == null || KEY_UNCHANGED.equals(adto.apiKey)) {
                updated.apiKey = old.apiKey;
            } else {
                try {
                    updated.apiKey = getLogic().certificateLogic().getEncryptor().encrypt(adto.apiKey);
                } catch (ScrambleKeyMissingException | EncryptionFailureException e) {
                    throw new PssWebApplicationException("errorAiRedactionApiKeyEncrypt");
                }
            }
            // The key check runs after the merge. Enabling with the marker passes when a key was
            // stored before, and answers 400 when none was.
            if (updated.aiRedactionEnabled && StringUtil.isEmpty(updated.apiKey)) {
                throw badRequest("Missing assisted redaction API key");
            }
            // When the result equals the old settings, updateSettings is not called, and the
            // answer still comes from getAiRedactionSettings.
            if (!updated.equals(old)) {
                lockedSettings.getNew().setAiRedactionSettings(updated);
                SettingsValidator.SettingsUpdateReport report = getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
                if (!report.isOk()) {
                    // A validation report that is not ok answers 400 with a plain message.
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
                }
            }
        }
        return getAiRedactionSettings();
    }
}
