package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the user export report config.
 */
public class UserExportReportConfigAdto {

    public boolean showBle;
}
