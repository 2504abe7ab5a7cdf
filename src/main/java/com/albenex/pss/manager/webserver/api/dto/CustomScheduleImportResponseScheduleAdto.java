package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON naming a custom report schedule that an import changed.
 */
public class CustomScheduleImportResponseScheduleAdto {

    public String name;

    public CustomScheduleImportResponseScheduleAdto() {
    }

    public CustomScheduleImportResponseScheduleAdto(String name) {
        this.name = name;
    }
}
