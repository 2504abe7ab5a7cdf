package com.albenex.pss.manager.webserver.api;

import java.util.Locale;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * The server's language (/api/settings/locale): the locale of the server (used for text the
 * server writes, and for the derived default of devices) and whether the login page uses it
 * instead of the browser's language.
 */
@PssPermissionRequired(PssPermission.LANGUAGE_VIEW)
public class LocaleSettingsResource extends PssSubResource {

    /** Web API JSON for the locale settings. */
    public static class LocaleSettingsAdto extends BaseSettingsAdto {
        public String serverLocale;
        public boolean useServerLocaleForLogin;

        public LocaleSettingsAdto() {
        }

        public LocaleSettingsAdto(Settings settings, boolean readOnly) {
            super(settings, readOnly);
            serverLocale = settings.getServerLocale();
            useServerLocaleForLogin = settings.getUseServerLocaleForLogin();
        }
    }

    protected LocaleSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public LocaleSettingsAdto getLocaleSettings() {
        boolean readOnly = !hasPermission(PssPermission.LANGUAGE_EDIT);
        return SettingsResource.withLocked(this, s -> new LocaleSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.LANGUAGE_EDIT)
    public LocaleSettingsAdto updateLocaleSettings(LocaleSettingsAdto adto) {
        if (adto != null && (StringUtil.isEmpty(adto.serverLocale)
                || Locale.forLanguageTag(adto.serverLocale.replace('_', '-')).getLanguage().isEmpty())) {
            throw badRequest("Invalid server locale");
        }
        SettingsResource.updateSettings(this, adto,
                settings -> settings.updateLocaleSettings(adto.useServerLocaleForLogin, adto.serverLocale));
        return getLocaleSettings();
    }
}
