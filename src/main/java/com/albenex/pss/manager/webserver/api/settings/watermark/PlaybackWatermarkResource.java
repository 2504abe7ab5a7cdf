/*
 * Exposes the playback watermark settings over REST. GET returns the current settings, and PUT
 * replaces the watermark part and then returns the refreshed view. The class-level annotation
 * requires view permission for both methods, and PUT also requires edit permission. The settings
 * and the permission checker are fetched through suppliers on each call, not at construction.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettingsParser;
import com.albenex.pss.manager.webserver.api.dto.WatermarkSettingsAdto;
import com.albenex.pss.manager.webserver.api.settings.SettingsUpdater;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.spring.ProvidersConfiguration;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

import java.util.function.Supplier;

import org.springframework.stereotype.Controller;
import org.springframework.web.context.annotation.RequestScope;

@Controller
@RequestScope
@PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_VIEW)
public class PlaybackWatermarkResource {

    private final Supplier<Settings> settingsProvider;
    private final Supplier<ProvidersConfiguration.UserPermissionChecker> userPermissionCheckerProvider;
    private final SettingsUpdater settingsUpdater;

    protected PlaybackWatermarkResource(
            Supplier<Settings> settingsProvider,
            Supplier<ProvidersConfiguration.UserPermissionChecker> userPermissionCheckerProvider,
            SettingsUpdater settingsUpdater) {
        this.settingsProvider = settingsProvider;
        this.userPermissionCheckerProvider = userPermissionCheckerProvider;
        this.settingsUpdater = settingsUpdater;
    }

    @GET
    public WatermarkSettingsAdto getWatermarkSettings() {

        ProvidersConfiguration.UserPermissionChecker userPermissionChecker = userPermissionCheckerProvider.get();
        // readOnly is true when the user lacks edit permission, so a user who can only view gets
        // the same data flagged as not editable.
        final boolean readOnly = !userPermissionChecker.hasPermission(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT);

        return WatermarkSettingsAdto.of(settingsProvider.get(), readOnly);
    }

    @PUT
    @PssPermissionRequired(PssPermission.PLAYBACK_POLICY_SETTINGS_EDIT)
    public WatermarkSettingsAdto updateWatermarkSettings(
            WatermarkSettingsAdto adto) {
        // Parsing runs before the update, so if parse throws, the updater is never called and the
        // stored settings are untouched.
        WatermarkSettings newSettings = WatermarkSettingsParser.parse(adto);
        // The lambda captures the already-parsed settings, so the updater only applies them and
        // does no parsing of its own.
        settingsUpdater.update(adto, settings ->
                settings.updateWatermarkSettings(newSettings)
        );
        // The response is built through the GET path, so it carries the settings as read after the
        // update and the caller's current readOnly flag.
        return getWatermarkSettings();
    }
}
