/*
 * Gathers the IVR settings, channel list and sensor list from the IVR config in Settings into one
 * API object. The settings part is rebuilt through IvrSettingsAdto, which also receives
 * fromSettingsFile and errors.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.ivr.IvrConfig;
import com.albenex.pss.manager.model.Settings;

import java.util.List;

public class IvrConfigAdto extends BaseSettingsAdto {
	/**
	 * The constructor never sets this field, so it stays 0.
	 */
	public int id = 0;
    public IvrSettingsAdto settings;
    public List<IvrChannelAdto> channels;
    public List<IvrSensorAdto> sensors;

    public IvrConfigAdto(Settings s, boolean readOnly, boolean fromSettingsFile, List<String> errors) {
        super(s, readOnly);
        IvrConfig ivrConfig = s.getIvrConfig();

        this.settings = new IvrSettingsAdto(s, readOnly, fromSettingsFile, errors);

        // Both lists are assigned by reference and shared with the IVR config object, not copied.
        this.channels = ivrConfig.channels;
        this.sensors = ivrConfig.sensors;
    }
}
