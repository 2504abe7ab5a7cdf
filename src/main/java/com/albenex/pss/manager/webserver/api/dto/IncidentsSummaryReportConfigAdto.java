package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the incidents summary report config.
 */
public class IncidentsSummaryReportConfigAdto {

    public String username;
}
