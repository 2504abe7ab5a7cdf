/*
 * Exposes the in-car configuration's id and Wi-Fi list from Settings as a settings API object. All
 * fields are filled once, in the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.ivr.CCPatrolInCarConfig;
import com.albenex.pss.manager.model.Settings;

import java.util.List;

public class CcPatrolInCarConfigAdto extends BaseSettingsAdto {

	public String id;
	public List<WifiConfigAdto> wifiConfigs;

	public CcPatrolInCarConfigAdto(Settings systemSettings, boolean readOnly) {
		super(systemSettings, readOnly);
		CCPatrolInCarConfig incar = systemSettings.getCcPatrolInCarConfig();
		this.id = incar.id;
		// The list reference is taken as is, so this object and the in-car config object share one
		// list rather than each holding a copy.
		this.wifiConfigs = incar.wifiConfigs;
	}

}
