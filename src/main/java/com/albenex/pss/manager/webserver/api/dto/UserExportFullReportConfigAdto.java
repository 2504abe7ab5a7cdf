package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the user export full report config.
 */
public class UserExportFullReportConfigAdto {

    public boolean showWifiNetworks;
}
