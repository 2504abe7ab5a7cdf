/*
 * Reads and updates the assisted-transcription settings over REST: service URL, model selection
 * and encrypted API key. GET needs view permission and marks the result read-only unless the
 * caller also holds edit permission. PUT needs edit permission and builds an updated settings
 * object from the current one. It stores that object through SettingsResource.updateSettings,
 * tells the transcription logic when the URL or key changed, and returns a fresh GET result. The
 * apiKey value "-(noChange)-" means the stored key is kept.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.transcription.TranscriptionModels;
import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.webserver.api.dto.AssistedTranscriptionSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

@PssPermissionRequired(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_VIEW)
public class AssistedTranscriptionSettingsResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();
    public AssistedTranscriptionSettingsResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    @GET
    public AssistedTranscriptionSettingsAdto getAssistedTranscriptionSettings() {
        // Checked per call, so the same GET serves both viewers and editors, and only the
        // read-only flag differs.
        final boolean readOnly = !hasPermission(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_EDIT);
        // The settings are read inside SettingsResource.withLocked, which also hands its settings
        // value to the ADTO together with the available models and labels.
        return SettingsResource.withLocked(this, s -> {
            AssistedTranscriptionSettings config = getTranscriptionSettings();
            return new AssistedTranscriptionSettingsAdto(s, readOnly, config,
                    TranscriptionModels.from(getLogic()).getModelsAndLabels());
        });
    }

    @PUT
    @PssPermissionRequired(PssPermission.ASSISTED_TRANSCRIPTION_SETTINGS_EDIT)
    public AssistedTranscriptionSettingsAdto setAssistedTranscriptionSettings(AssistedTranscriptionSettingsAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // Worked out before updateSettings, because afterwards the current settings would already
        // hold the new URL and the comparison would find no change.
        boolean credentialsChanged = changesCredentials(adto);
        AssistedTranscriptionSettings updatedAssistedTranscriptionSettings = getUpdatedAssistedTranscriptionSettings(adto);
        // Validation and encryption have already run in getUpdatedAssistedTranscriptionSettings,
        // so a bad model or key throws before anything is stored.
        SettingsResource.updateSettings(this, adto, settings -> settings.setAssistedTranscriptionSettings(updatedAssistedTranscriptionSettings));

        if (credentialsChanged) {
            getLogic().transcriptionsLogic().notifySettingsUpdated();
        }

        // Re-reads the settings so the response shows what was actually stored, with the read-only
        // flag of the caller.
        return getAssistedTranscriptionSettings();
    }

    private boolean changesCredentials(AssistedTranscriptionSettingsAdto adto) {
        AssistedTranscriptionSettings settings = getTranscriptionSettings();
        // Example: with the same URL and apiKey "-(noChange)-" the result is false; any other
        // apiKey counts as a change, even one equal to the old key.
        return !Objects.equals(adto.deepgramUrl, settings.deepgramUrl) ||
                !StringUtil.areEqual(adto.apiKey, "-(noChange)-");
    }

    private AssistedTranscriptionSettings getUpdatedAssistedTranscriptionSettings(AssistedTranscriptionSettingsAdto adto) {
        AssistedTranscriptionSettings updatedAssistedTranscriptionSettings = ObjectUtil.serialisedCopy(getTranscriptionSettings());
        updatedAssistedTranscriptionSettings.deepgramUrl = adto.deepgramUrl;
        // The model must be one of those TranscriptionModels reports; otherwise the whole update
        // is refused with a localised error key and nothing is saved.
        if (!TranscriptionModels.from(getLogic()).isValidModel(adto.modelSelection)) {
            LOG.error("Invalid model; %s is not in %s", adto.modelSelection, TranscriptionModels.from(getLogic()).getModelsAndLabels().keySet());
            throw new PssWebApplicationException("settingsGroupAssistedTranscriptionSettingsInvalidModel");
        }
        updatedAssistedTranscriptionSettings.modelSelection = adto.modelSelection;
        // With the sentinel the existing encrypted key is kept; any other value is encrypted with
        // the certificate logic's encryptor before it is stored.
        if (!StringUtil.areEqual(adto.apiKey, "-(noChange)-")) {
            try {
                updatedAssistedTranscriptionSettings.apiKey = getLogic().certificateLogic().getEncryptor().encrypt(adto.apiKey);
            } catch (Throwable e) {
                LOG.error(e, "Error processing Assisted Transcription api key");
                throw new PssWebApplicationException("settingsGroupAssistedTranscriptionSettingsInvalidApiKey");
            }
        }
        return updatedAssistedTranscriptionSettings;
    }
    private AssistedTranscriptionSettings getTranscriptionSettings() {
        return getLogic().getSettings().getAssistedTranscriptionSettings();
    }
}
