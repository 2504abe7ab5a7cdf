/*
 * Writes the enabled flag and both strictness modes into the stored settings through
 * SettingsLogic.updateSettings, passing the audit session given at construction with each update.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.model.VmaSecurityConfig;

/**
 * Update the VmSecurityConfig values as settings elements in the database.
 */
public class VmSecurityConfigurationUpdater
{
	private final SettingsLogic settingsLogic;
	private final AuditSession auditSession;

	public VmSecurityConfigurationUpdater(SettingsLogic settingsLogic, AuditSession auditSession)
	{
		this.settingsLogic = settingsLogic;
		this.auditSession = auditSession;
	}

	/**
	 * Update the configuration values in the database.
	 */
	public void update(boolean enabled, VmSecurityConfig.VmSecurityMode serverStrictness, VmSecurityConfig.VmSecurityMode clientStrictness)
	{
		// The config is fetched, mutated and stored back inside the same callback, so all three
		// values go through one updateSettings call.
		settingsLogic.updateSettings(settings ->
		{
			var config = settings.getVmaSecurityConfig();

			config.enabled = enabled;
			config.serverStrictness = VmaSecurityConfig.VmaSecurityMode.valueOf(serverStrictness.name());
			config.clientStrictness = VmaSecurityConfig.VmaSecurityMode.valueOf(clientStrictness.name());

			settings.setVmaSecurityConfig(config);
		}, auditSession);
	}
}
