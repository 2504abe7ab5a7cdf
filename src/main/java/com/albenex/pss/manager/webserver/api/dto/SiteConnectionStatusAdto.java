package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the site connection status.
 */
public class SiteConnectionStatusAdto {

    public String status;
    public String error;
}
