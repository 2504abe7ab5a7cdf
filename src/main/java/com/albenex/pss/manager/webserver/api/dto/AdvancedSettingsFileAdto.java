package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the advanced settings file.
 */
public class AdvancedSettingsFileAdto {

    public String fileText;
    public boolean redirectConfigEnabled;
    public String redirectConfigPath;
}
