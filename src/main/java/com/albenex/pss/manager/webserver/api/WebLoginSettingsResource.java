/*
 * Reads and writes the web login settings, which include the login warning, the user agreement,
 * session timeouts and elevation timeouts, using the shared SettingsResource helpers. PUT writes
 * every field in one call and then returns a fresh GET.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.webserver.api.dto.WebLoginSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

@PssPermissionRequired(PssPermission.LOGIN_SETTINGS_VIEW)
public class WebLoginSettingsResource extends PssSubResource{
    
    public WebLoginSettingsResource(PssResourceContext ctxt){
        super(ctxt);
    }

    @GET
    public WebLoginSettingsAdto getWebLoginConfig(){
        // The readOnly flag is true for a caller who holds the view permission but not the edit
        // permission.
        final boolean readOnly = !hasPermission( PssPermission.LOGIN_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new WebLoginSettingsAdto( s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.LOGIN_SETTINGS_EDIT)
    public WebLoginSettingsAdto saveWebLoginConfig(WebLoginSettingsAdto adto){
        // All nine fields are passed together to updateWebLoginSettings, so this is a full
        // replacement rather than a partial update.
        SettingsResource.updateSettings(this, adto, s -> s.updateWebLoginSettings( adto.loginWarning, adto.requireUserAgreement, adto.userAgreement, adto.userAgreementTitle, adto.userAgreementAcceptanceText, adto.sessionTimeOut, adto.elevationTimeoutMinutes, adto.elevationRequiresPassword, adto.extendedSessionTimeOut));
        // The reply is re-read through GET, so it shows the stored values and the caller's
        // readOnly flag.
        return getWebLoginConfig();
    }
}
