package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the export profile box email.
 */
public class ExportProfileBoxEmailAdto {

    public String serviceAccountEmail;
}
