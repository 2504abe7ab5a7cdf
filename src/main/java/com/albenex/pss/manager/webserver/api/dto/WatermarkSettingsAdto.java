/*
 * Maps the stored settings to the watermark form. Objects come only from the static factory, and
 * nothing is filled in when the settings hold no watermark part.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;

/**
 * Web API JSON for the playback watermark settings: whether watermarks are shown, and their
 * configuration.
 */
public class WatermarkSettingsAdto extends BaseSettingsAdto {

    public boolean enabled;
    public WatermarkProfileConfig configuration;

    public WatermarkSettingsAdto() {
    }

    /**
     * When getWatermarkSettings() returns null, enabled stays false and configuration stays null,
     * so the result reads as watermarks switched off.
     */
    private WatermarkSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        WatermarkSettings watermarkSettings = settings.getWatermarkSettings();
        if (watermarkSettings != null) {
            this.enabled = watermarkSettings.enabled;
            // The stored configuration is parsed here, so the JSON carries the structured profile
            // rather than its stored form.
            this.configuration = watermarkSettings.getParsedConfiguration();
        }
    }

    public static WatermarkSettingsAdto of(Settings settings, boolean readOnly) {
        return new WatermarkSettingsAdto(settings, readOnly);
    }
}
