package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.util.StringUtil;

/**
 * Web API JSON for the connection of this site to its central server. The site password is never
 * sent out; a set password is shown as the "no change" placeholder.
 */
public class SiteManagerSettingsAdto extends BaseSettingsAdto {

    public Boolean siteManagerConnectToServer;
    public boolean siteManagerDeleteServerConfiguration;
    public String siteManagerServerRmiHost;
    public Integer siteManagerServerRmiPort;
    public Boolean siteManagerServerRmiUseSsl;
    public String siteManagerSiteIdentifier;
    public String siteManagerSitePassword;
    public Boolean siteManagerFetchSiteSecret;
    /** Identifier of this installation, for the central server's site list. */
    public String siteManagerLocalId;
    /** Whether fetching the site secret from the central server can help here. */
    public boolean siteManagerFetchSiteSecretUseful;

    public SiteManagerSettingsAdto() {
    }

    public SiteManagerSettingsAdto(Settings settings, boolean readOnly, String localId, boolean fetchSiteSecretUseful) {
        super(settings, readOnly);
        this.siteManagerConnectToServer = settings.getVdsConnectToServer();
        this.siteManagerServerRmiHost = settings.getCvmHost();
        this.siteManagerServerRmiPort = settings.cvmPort();
        this.siteManagerServerRmiUseSsl = settings.getCvmUseSsl();
        this.siteManagerSiteIdentifier = settings.getVdsSiteIdentifier();
        this.siteManagerSitePassword = StringUtil.isEmpty(settings.getVdsSitePassword()) ? null : PssResource.PASSWORD_NO_CHANGE;
        this.siteManagerFetchSiteSecret = settings.getVdsFetchSiteSecret();
        this.siteManagerLocalId = localId;
        this.siteManagerFetchSiteSecretUseful = fetchSiteSecretUseful;
    }
}
