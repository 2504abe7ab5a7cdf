/*
 * Pairs a watermark enabled flag with its profile configuration. The constructor that takes
 * WatermarkSettings copies the flag and the settings' parsed configuration, and delegates to the
 * two-argument constructor so that both paths set the same fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;

public class ExportWatermarkSettingsAdto {

    public boolean enabled;
    public WatermarkProfileConfig configuration;

    public ExportWatermarkSettingsAdto() {}

    public ExportWatermarkSettingsAdto(WatermarkSettings watermarkSettings) {
        this(watermarkSettings.enabled, watermarkSettings.getParsedConfiguration());
    }

    public ExportWatermarkSettingsAdto(boolean enabled, WatermarkProfileConfig configuration) {
        this.enabled = enabled;
        this.configuration = configuration;
    }
}
