/*
 * Copies the settings for fetching metadata and footage automatically from Settings for the web
 * client, with the congestion warning and auto-cancel times in hours.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the settings of fetching metadata and footage from sites automatically.
 */
public class AutoFetchSettingsAdto extends BaseSettingsAdto {

    public boolean autoFetchMetadata;
    public Settings.AutoFetchFootageMode autoFetchFootage;
    public boolean congestionWarningEnabled;
    public int congestionWarningTimeHours;
    public boolean autoCancelEnabled;
    public int autoCancelTimeHours;

    public AutoFetchSettingsAdto() {
    }

    public AutoFetchSettingsAdto(Settings settings, boolean readOnly) {
        // The base constructor records the settings version a save must send back, along with the
        // read-only flag.
        super(settings, readOnly);
        // Each field mirrors one Vds getter of Settings, so a new field needs its matching getter
        // here.
        this.autoFetchMetadata = settings.getVdsAutoFetchMetadata();
        this.autoFetchFootage = settings.getVdsAutoFetchFootage();
        this.congestionWarningEnabled = settings.isVdsCongestionWarningEnabled();
        this.congestionWarningTimeHours = settings.getVdsCongestionWarningTimeHours();
        this.autoCancelEnabled = settings.isVdsAutoCancelEnabled();
        this.autoCancelTimeHours = settings.getVdsAutoCancelTimeHours();
    }
}
