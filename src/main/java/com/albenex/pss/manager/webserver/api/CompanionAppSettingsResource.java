/*
 * REST sub-resource for companion app settings: anyone with the view permission can read them, and
 * only the edit permission can change them. GET builds the DTO from the current settings inside
 * SettingsResource.withLocked and marks it read-only for callers without edit permission. PUT
 * validates the body, copies its four fields into a new CompanionAppSettings, and stores it
 * through SettingsResource.updateSettings. It then returns a fresh GET. Another GET serves the
 * Android SSL CA certificate as an audited file download.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.CompanionAppSettings;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(PssPermission.COMPANION_APP_SETTINGS_VIEW)
public class CompanionAppSettingsResource extends PssSubResource {

    private Log LOG = Log.makeLog();

    public CompanionAppSettingsResource(PssResourceContext ctxt) {
        super(ctxt);
    }

    @GET
    public CompanionAppSettingsAdto getCompanionAppSetting() {
        // Worked out before the locked section, so the permission lookup runs outside the lock.
        boolean readOnly = !hasPermission(PssPermission.COMPANION_APP_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> {
            CompanionAppSettings config = getLogic().getSettings().getCompanionAppSettings();
            return new CompanionAppSettingsAdto(s, readOnly, config);
        });
    }

    @PUT
    @PssPermissionRequired(PssPermission.COMPANION_APP_SETTINGS_EDIT)
    public CompanionAppSettingsAdto setCompanionAppSetting(CompanionAppSettingsAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        // A negative value such as -1 gives a bad request; zero is accepted.
        if (adto.companionAppUpdateInterval < 0) {
            throwBadRequest("Invalid updateInterval");
        }

        // A new object, so the stored values come only from the request body and not from the
        // existing settings.
        CompanionAppSettings companionAppSettings = new CompanionAppSettings();

        companionAppSettings.companionAppUpdateInterval = adto.companionAppUpdateInterval;
        companionAppSettings.deviceUpdateInterval = adto.deviceUpdateInterval;
        companionAppSettings.companionAppUseSsl = adto.companionAppUseSsl;
        companionAppSettings.companionAppAuthMode = adto.companionAppAuthMode;

        SettingsResource.updateSettings(this, adto, settings -> {
            settings.setCompanionAppSettings(companionAppSettings);
        });

        // Re-reads through the GET path, so the reply shows the settings as stored, with the
        // caller's read-only flag.
        return getCompanionAppSetting();
    }

    @GET
    @Path("ssl-cert-ca")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadSslCaCert() {
        try {
            byte[] file = getLogic().certificateLogic().compAppCertLogic().getAndroidSslCaCertificateCrtFile();
            return createFileDownloadResponse(file, "companion-app-ssl-ca.crt", AuditTemplateType.SSL_CA_CERT_DOWNLOADED);
        } catch (Throwable t) {
            LOG.error(t, "Error generating Android SSL CA cert");
            throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.INTERNAL_SERVER_ERROR));
        }
    }

}
