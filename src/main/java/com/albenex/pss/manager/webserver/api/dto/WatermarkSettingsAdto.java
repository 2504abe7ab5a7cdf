package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class WatermarkSettingsAdto {
    public H3T.WatermarkSettingsAdto_enabled enabled;
    public H3T.WatermarkSettingsAdto_configuration configuration;
    public WatermarkSettingsAdto() {
    }
}
