package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the advanced settings file.
 */
public class AdvancedSettingsFileAdto extends BaseSettingsAdto {

    public String fileText;
    public boolean redirectConfigEnabled;
    public String redirectConfigPath;
    /** True if the redirect may not be changed (e.g. more than one grid core shares it). */
    public boolean redirectConfigReadOnly;

    public AdvancedSettingsFileAdto() {
    }

    /**
     * @param redirect the path the config is redirected to, or null for none
     */
    public AdvancedSettingsFileAdto(Settings settings, String redirect, boolean redirectConfigReadOnly, boolean readOnly) {
        super(settings, readOnly);
        this.redirectConfigEnabled = redirect != null;
        this.redirectConfigPath = redirect;
        this.redirectConfigReadOnly = redirectConfigReadOnly;
    }
}
