/*
 * Writes the VMA enabled flag and both strictness modes into the stored settings through
 * SettingsLogic.updateSettings, passing the audit session given at construction with each update.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.logic.settings.SettingsLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VmSecurityConfig;
import com.albenex.pss.manager.model.VmaSecurityConfig;

/**
 * Update the VmaSecurityConfig values as settings elements in the database.
 */
public class VmaConfigurationUpdater
{
	private final SettingsLogic settingsLogic;
	private final AuditSession auditSession;

	public VmaConfigurationUpdater(SettingsLogic settingsLogic, AuditSession auditSession)
	{
		this.settingsLogic = settingsLogic;
		this.auditSession = auditSession;
	}

	/**
	 * Update the configuration values in the database; all three values go through one
	 * updateSettings call.
	 */
	public void update(boolean enabled, VmaSecurityConfig.VmaSecurityMode serverStrictness, VmaSecurityConfig.VmaSecurityMode clientStrictness)
	{
		settingsLogic.updateSettings(settings ->
		{
			VmaSecurityConfig config = settings.getVmaSecurityConfig();

			config.enabled = enabled;
			config.serverStrictness = serverStrictness;
			config.clientStrictness = clientStrictness;

			settings.setVmaSecurityConfig(config);
		}, auditSession);
	}

	/** As above, with the modes given as VmSecurityConfig modes of the same names. */
	public void update(boolean enabled, VmSecurityConfig.VmSecurityMode serverStrictness, VmSecurityConfig.VmSecurityMode clientStrictness)
	{
		update(enabled, VmaSecurityConfig.VmaSecurityMode.from(serverStrictness), VmaSecurityConfig.VmaSecurityMode.from(clientStrictness));
	}
}
