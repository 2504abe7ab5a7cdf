package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the export title page template.
 */
public class ExportTitlePageTemplateAdto {

    public String titlePageTemplate;
}
