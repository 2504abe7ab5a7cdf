/*
 * Reads and writes the in-car patrol configuration held in settings. GET builds the DTO under the
 * settings lock and stamps each Wi-Fi entry as USER-sourced with freshly computed action flags;
 * PUT stores only the id and Wi-Fi list, restarts the IVR logic, and returns what GET then
 * produces.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.CcPatrolInCarConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.WifiConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.IVR_INCAR_ADMIN)
public class CcPatrolConfigResource extends PssSubResource {

    protected CcPatrolConfigResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public CcPatrolInCarConfigAdto getCcPatrolConfig() {
        final boolean readOnly = !hasPermission(PssPermission.IVR_INCAR_ADMIN);
        final var config = SettingsResource.withLocked(this, s -> new CcPatrolInCarConfigAdto(s, readOnly));
        for (WifiConfigAdto wifiConfig : config.wifiConfigs) {
            // Entries are marked USER because WifiConfigAllowedActions grants edit and delete only
            // to USER-sourced entries.
            wifiConfig.source = WifiConfigAdto.Source.USER;
            wifiConfig.allowedActions = CCVaultResource
                    .getAllowedActions(getVisit(), getLogic().ivrLogic(), wifiConfig).asString();
        }
        return config;
    }

    @PUT
    public CcPatrolInCarConfigAdto setCcPatrolConfig(CcPatrolInCarConfigAdto newConfig) {
        if (newConfig.wifiConfigs != null) {
            for (WifiConfigAdto wifiConfig : newConfig.wifiConfigs) {
                wifiConfig.source = WifiConfigAdto.Source.USER;
                // Client-supplied flags are discarded here; they are recomputed on the next read.
                wifiConfig.allowedActions = null;
            }
        }
        SettingsResource.updateSettings(this, newConfig, settings -> {
            var config = settings.getCcPatrolInCarConfig();
            config.id = newConfig.id;
            config.wifiConfigs = newConfig.wifiConfigs;
            settings.setCcPatrolInCarConfig(config);
        });
        // The IVR logic is restarted only after the settings write has been done.
        getLogic().ivrLogic().restart();
        return getCcPatrolConfig();
    }
}
