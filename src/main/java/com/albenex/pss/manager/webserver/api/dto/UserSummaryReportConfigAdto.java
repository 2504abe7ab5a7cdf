package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the user summary report config.
 */
public class UserSummaryReportConfigAdto {

    public String username;
}
