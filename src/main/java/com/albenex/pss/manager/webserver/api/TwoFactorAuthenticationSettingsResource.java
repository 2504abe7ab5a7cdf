/*
 * Reads and writes the login second-factor settings: the authenticator-code type and the
 * login-by-e-mail settings. GET builds the DTO under SettingsResource.withLocked, falling back to
 * LoginByEmailSettings.getDefault when none are stored. PUT validates every field in turn and
 * checks both templates' syntax. Only then does it build a new LoginByEmailSettings and pass it,
 * with the code type, to Settings.updateLoginTwoFactorAuthenticationSettings through
 * SettingsResource.updateSettings. It finishes with a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * The second login factors (/api/settings/two-factor-authentication): whether authenticator codes
 * are asked for (per role, or not at all), and login by e-mail link with the link's life and the
 * e-mail's texts.
 */
@PssPermissionRequired(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_VIEW)
public class TwoFactorAuthenticationSettingsResource extends PssSubResource {

    /** Web API JSON for the two factor settings. */
    public static class TwoFactorAuthenticationSettingsAdto extends BaseSettingsAdto {
        public TwoFactorAuthenticationType twoFactorAuthenticationType;
        public TwoFactorAuthenticationType loginByEmailType;
        public int loginByEmailExpiryTimeMinutes;
        public String loginByEmailSubjectTemplate;
        public String loginByEmailContentTemplate;

        public TwoFactorAuthenticationSettingsAdto() {
        }

        public TwoFactorAuthenticationSettingsAdto(Settings settings, boolean readOnly) {
            super(settings, readOnly);
            twoFactorAuthenticationType = settings.getTwoFactorAuthenticationType();
            // With no stored e-mail settings, the defaults are shown, so the four login-by-e-mail
            // fields are taken from an object that is never null.
            LoginByEmailSettings email = settings.getLoginByEmailSettings() != null ? settings.getLoginByEmailSettings()
                    : LoginByEmailSettings.getDefault();
            loginByEmailType = email.type;
            loginByEmailExpiryTimeMinutes = email.expiryTimeMinutes;
            loginByEmailSubjectTemplate = email.subjectTemplate;
            loginByEmailContentTemplate = email.contentTemplate;
        }
    }

    protected TwoFactorAuthenticationSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public TwoFactorAuthenticationSettingsAdto getTwoFactorAuthenticationSettings() {
        boolean readOnly = !hasPermission(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new TwoFactorAuthenticationSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.TWO_FACTOR_AUTHENTICATION_SETTINGS_EDIT)
    public TwoFactorAuthenticationSettingsAdto updateTwoFactorAuthenticationSettings(TwoFactorAuthenticationSettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }
        // Every check below throws before anything is stored, so a rejected request leaves the
        // settings unchanged.
        if (adto.twoFactorAuthenticationType == null || adto.loginByEmailType == null) {
            throw badRequest("Missing two factor authentication type");
        }
        // Zero and negative values are refused; for example, 0 minutes gives "Invalid login link
        // expiry time", while 1 passes.
        if (adto.loginByEmailExpiryTimeMinutes <= 0) {
            throw badRequest("Invalid login link expiry time");
        }
        // Both texts must be non-empty as StringUtil.isEmpty judges them; the syntax checks run
        // only after this.
        if (StringUtil.isEmpty(adto.loginByEmailSubjectTemplate) || StringUtil.isEmpty(adto.loginByEmailContentTemplate)) {
            throw badRequest("Missing login e-mail text");
        }
        // A syntax error in either template is reported with the errorLoginByEmailTemplateSyntax
        // key, the subject being checked first.
        TemplateUtil.validateTemplate("login e-mail subject", adto.loginByEmailSubjectTemplate, "errorLoginByEmailTemplateSyntax");
        TemplateUtil.validateTemplate("login e-mail content", adto.loginByEmailContentTemplate, "errorLoginByEmailTemplateSyntax");
        // A new object is built from the request rather than editing the stored settings, so the
        // stored settings are changed only through the update call.
        LoginByEmailSettings email = new LoginByEmailSettings();
        email.type = adto.loginByEmailType;
        email.expiryTimeMinutes = adto.loginByEmailExpiryTimeMinutes;
        email.subjectTemplate = adto.loginByEmailSubjectTemplate;
        email.contentTemplate = adto.loginByEmailContentTemplate;
        // The code type and the e-mail settings are handed over in one call inside the settings
        // update.
        SettingsResource.updateSettings(this, adto,
                settings -> settings.updateLoginTwoFactorAuthenticationSettings(adto.twoFactorAuthenticationType, email));
        return getTwoFactorAuthenticationSettings();
    }
}
