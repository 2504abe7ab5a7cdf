package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Settings that are stored as one JSON value (a config object of the settings row), sent to and
 * from the web client with the settings version they were read from. The settings resources that
 * edit such a value subclass it with the concrete type, so that the JSON provider knows what
 * {@link #config} holds.
 */
public class SettingsValueAdto<T> extends BaseSettingsAdto {

    @Schema(description = "The settings value")
    public T config;

    public SettingsValueAdto() {
    }

    public SettingsValueAdto(Settings settings, boolean readOnly, T config) {
        super(settings, readOnly);
        this.config = config;
    }
}
