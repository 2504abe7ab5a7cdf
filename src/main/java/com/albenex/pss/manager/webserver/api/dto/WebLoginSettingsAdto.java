/*
 * Copies the web login, user agreement, session timeout and elevation settings into an API object,
 * after the base class takes the settings and read-only flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class WebLoginSettingsAdto extends BaseSettingsAdto
{
    public String loginWarning;
    public boolean requireUserAgreement;
    public String userAgreement;
    public String userAgreementTitle;
    public String userAgreementAcceptanceText;
    public int sessionTimeOut;
    public int extendedSessionTimeOut;
    public boolean elevationRequiresPassword;
    /**
     * Boxed, so unlike the two int session timeouts it can hold null.
     */
    public Integer elevationTimeoutMinutes;
    
    public WebLoginSettingsAdto(Settings settings, boolean readOnly)
    {
        super(settings, readOnly);
        
        loginWarning = settings.getWebLoginWarning();
        requireUserAgreement = settings.getRequireUserAgreement();
        userAgreement = settings.getWebLoginUserAgreement();
        userAgreementTitle = settings.getUserAgreementTitle();
        userAgreementAcceptanceText = settings.getUserAgreementAcceptanceText();
        sessionTimeOut = settings.getSessionTimeout();
        extendedSessionTimeOut = settings.getExtendedSessionTimeout();
        elevationTimeoutMinutes = settings.getElevationTimeoutMinutes();
        elevationRequiresPassword = settings.getElevationRequiresPassword();
    }
}
