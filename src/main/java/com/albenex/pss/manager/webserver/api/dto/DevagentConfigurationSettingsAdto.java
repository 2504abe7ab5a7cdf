package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the streaming server settings (the device agent configuration it hands out),
 * and whether exporting that configuration is licensed.
 */
public class DevagentConfigurationSettingsAdto extends BaseSettingsAdto {

    public DevagentConfigurationAdto config;
    public boolean canExport;

    public DevagentConfigurationSettingsAdto() {
    }

    public DevagentConfigurationSettingsAdto(Settings settings, boolean readOnly, boolean canExport) {
        super(settings, readOnly);
        this.config = settings.getStreamingServerConfig();
        this.canExport = canExport;
    }
}
