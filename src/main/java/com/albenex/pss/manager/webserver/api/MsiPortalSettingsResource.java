/*
 * Exposes the customer-portal connection settings as JSON. GET copies the stored settings into a
 * DTO and replaces a stored client secret with a placeholder. PUT trims the sent values and hands
 * them to the settings model under the settings update lock. It then runs validation and saving
 * only when the model reports a change, and answers with a fresh GET, so the secret always goes
 * back masked.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.SettingsValidator;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * The connection to the vendor's customer portal (/api/settings/portal-settings): its token and
 * API endpoints, the client credentials, and where the analytics configuration is read from. The
 * client secret is never sent out ("-(noChange)-" stands for a stored one, and sending it back
 * keeps it).
 */
@Controller
@PssPermissionRequired(PssPermission.MSI_PORTAL_SETTINGS_EDIT)
public class MsiPortalSettingsResource extends PssSubResource {

    /**
     * The placeholder the client sends back to mean "keep the stored client secret"; GET emits it
     * only when a secret is actually stored.
     */
    private static final String SECRET_UNCHANGED = "-(noChange)-";

    /** Web API JSON for the portal settings. */
    public static class MsiPortalSettingsAdto {
        public String tokenEndpoint;
        public String endpoint;
        public String clientId;
        public String clientSecret;
        public String pendoConfigEndpoint;
    }

    @Autowired
    protected MsiPortalSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public MsiPortalSettingsAdto getMsiPortalSettings() {
        // The settings may hold no portal section at all; then the DTO goes out with every field
        // null.
        MsiPortalSettings settings = getLogic().getSettings().get().getMsiPortalSettings();
        MsiPortalSettingsAdto adto = new MsiPortalSettingsAdto();
        if (settings != null) {
            adto.tokenEndpoint = settings.tokenEndpoint;
            adto.endpoint = settings.endpoint;
            adto.clientId = settings.clientId;
            // An empty or missing stored secret is reported as null rather than the placeholder,
            // so the client can tell "none set" from "set but hidden".
            adto.clientSecret = StringUtil.isEmpty(settings.clientSecret) ? null : SECRET_UNCHANGED;
            adto.pendoConfigEndpoint = settings.pendoConfigEndpoint;
        }
        return adto;
    }

    @PUT
    public MsiPortalSettingsAdto updateMsiPortalSettings(MsiPortalSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // The try-with-resources releases the update lock even when validation throws below.
        try (SettingsController.SettingsUpdateLock lockedSettings = getLogic().getSettings().lockForUpdate()) {
            // The endpoints and client id are trimmed (blank becomes null), but the secret is
            // passed as sent, placeholder included. The boolean result gates the save, so an
            // unchanged PUT writes nothing and logs no audit.
            if (lockedSettings.getNew().updateMsiPortalSettings(StringUtil.trimToNull(adto.tokenEndpoint),
                    StringUtil.trimToNull(adto.endpoint), StringUtil.trimToNull(adto.clientId), adto.clientSecret,
                    StringUtil.trimToNull(adto.pendoConfigEndpoint))) {
                // Validates and stores the locked copy, auditing under the caller's session; the
                // report says whether the new settings were accepted.
                SettingsValidator.SettingsUpdateReport report = getLogic().settingsLogic().updateSettings(lockedSettings, getAuditSession());
                if (!report.isOk()) {
                    // A rejected update becomes a 400 with a fixed text; the report's details are
                    // not sent to the client.
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Settings update failed").build());
                }
            }
        }
        // Re-reads the stored settings so the answer shows what was kept, with the secret masked
        // again.
        return getMsiPortalSettings();
    }
}
