/*
 * Carries the VMA security settings from Settings to the API, with three permission flags for the
 * caller. BaseSettingsAdto receives the settings and the readOnly flag first.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.model.VmaSecurityConfig;

public class VmaSecurityConfigAdto extends BaseSettingsAdto {

	public boolean enabled;
	public VmSecurityConfig.VmSecurityMode serverStrictness;
	public VmSecurityConfig.VmSecurityMode clientStrictness;
	public boolean canEnableClientServerCertAuth;
	public boolean canViewSystemVmaCA;
	public boolean canConfigureClientStrictMode;

	/**
	 * Leaves enabled false, both strictness modes null and every permission flag false.
	 */
	public VmaSecurityConfigAdto() {}

	public VmaSecurityConfigAdto(Settings settings, boolean readOnly, boolean canEnableClientServerCertAuth, boolean canViewSystemVmaCA, boolean canConfigureClientStrictMode) {
		super(settings, readOnly);
		// getVmaSecurityConfig must return non-null, or the field reads below throw
		// NullPointerException.
		VmaSecurityConfig vmaSecurityConfig = settings.getVmaSecurityConfig();
		this.enabled = vmaSecurityConfig.enabled;
		this.serverStrictness = VmSecurityConfig.VmSecurityMode.from(vmaSecurityConfig.serverStrictness);
		this.clientStrictness = VmSecurityConfig.VmSecurityMode.from(vmaSecurityConfig.clientStrictness);
		this.canEnableClientServerCertAuth = canEnableClientServerCertAuth;
		this.canViewSystemVmaCA = canViewSystemVmaCA;
		this.canConfigureClientStrictMode = canConfigureClientStrictMode;
	}
}
