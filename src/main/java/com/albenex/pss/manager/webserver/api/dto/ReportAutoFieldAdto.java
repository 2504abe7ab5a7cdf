package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for a field a report fills in by itself: its name and description.
 */
public class ReportAutoFieldAdto {

    public String fieldName;
    public String description;

    public ReportAutoFieldAdto() {
    }

    public ReportAutoFieldAdto(String fieldName, String description) {
        this.fieldName = fieldName;
        this.description = description;
    }
}
