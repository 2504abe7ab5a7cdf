package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the timecode track burned into device footage, with the settings version.
 */
public class TimecodeTrackConfigSettingsAdto extends BaseSettingsAdto {

    public TimecodeTrackConfigAdto config;

    public TimecodeTrackConfigSettingsAdto() {
    }

    public TimecodeTrackConfigSettingsAdto(Settings settings, boolean readOnly, TimecodeTrackConfigAdto config) {
        super(settings, readOnly);
        this.config = config;
    }
}
