/*
 * Reads and writes three TVM flags of the shared Settings. GET builds a TvmSettingsAdto inside
 * SettingsResource.withLocked and marks it read-only when the caller lacks the edit permission.
 * PUT copies the three flags through SettingsResource.updateSettings, then answers with a fresh
 * GET so the response shows what was stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * The TVM (video wall) settings (/api/settings/tvm): whether the event panel is shown and whether
 * the shared wall and the per-session walls are offered.
 */
@PssPermissionRequired(PssPermission.TVM_SETTINGS_VIEW)
public class TvmSettingsResource extends PssSubResource {

    /** Web API JSON for the TVM settings. */
    public static class TvmSettingsAdto extends BaseSettingsAdto {
        public boolean showTvmEventsPanel;
        public boolean tvmGlobalWallEnabled;
        public boolean tvmUserWallEnabled;

        public TvmSettingsAdto() {
        }

        /**
         * Copies each flag from the given Settings; callers pass the locked settings from
         * withLocked.
         */
        public TvmSettingsAdto(Settings settings, boolean readOnly) {
            super(settings, readOnly);
            showTvmEventsPanel = settings.getShowTvmEventsPanel();
            tvmGlobalWallEnabled = settings.getTvmGlobalWallEnabled();
            tvmUserWallEnabled = settings.getTvmUserWallEnabled();
        }
    }

    protected TvmSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public TvmSettingsAdto getTvmSettings() {
        // The permission check is made before taking the settings lock, so only the copy runs
        // under it.
        boolean readOnly = !hasPermission(PssPermission.TVM_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new TvmSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.TVM_SETTINGS_EDIT)
    public TvmSettingsAdto updateTvmSettings(TvmSettingsAdto adto) {
        // All three flags are written in one update; a flag absent from the JSON body arrives as
        // false and is stored as false.
        SettingsResource.updateSettings(this, adto, settings -> {
            settings.setShowTvmEventsPanel(adto.showTvmEventsPanel);
            settings.setTvmGlobalWallEnabled(adto.tvmGlobalWallEnabled);
            settings.setTvmUserWallEnabled(adto.tvmUserWallEnabled);
        });
        // The settings are read again instead of echoing the request, so the response shows the
        // stored values and the caller's read-only flag.
        return getTvmSettings();
    }
}
