package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Base of the settings sent to and from the web client. It carries the version of the settings
 * the values were read from, which a save must send back (see SettingsResource.updateSettings),
 * and whether the caller may only read them.
 */
public class BaseSettingsAdto {

    @Schema(description = "Version of the settings these values were read from; must be sent back when saving.")
    public long settingsVersion;

    @Schema(description = "True if the caller may not change these settings.")
    public boolean readOnly;

    protected BaseSettingsAdto() {
    }

    protected BaseSettingsAdto(Settings settings, boolean readOnly) {
        this.settingsVersion = settings.getVersion();
        this.readOnly = readOnly;
    }
}
