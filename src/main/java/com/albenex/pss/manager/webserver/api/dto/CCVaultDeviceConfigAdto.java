/*
 * Wraps the CC vault configuration string from Settings in a settings API object; the base fields
 * are filled by super.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class CCVaultDeviceConfigAdto extends BaseSettingsAdto {

	public String json;

	@SuppressWarnings("unused")
	protected CCVaultDeviceConfigAdto() {
	}

	public CCVaultDeviceConfigAdto(Settings s, boolean readOnly) {
		super(s, readOnly);
		json = s.getCcPatrolVaultConfig();
	}

}
