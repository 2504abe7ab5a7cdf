/*
 * Builds the VM security adaptor and updater from the shared Logic's settings logic. Each call
 * returns a new object, and the adaptor wraps the config as the settings hold it at that moment.
 */
package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

/**
 * Entry point into the VM Security functional area.
 */
public class VmSecurityLogic
{
	private final Logic logic;

	public VmSecurityLogic(Logic logic)
	{
		this.logic = logic;
	}

	/**
	 * Get a read-only adaptor over the current security configuration
	 */
	public VmSecurityConfigurationAdaptor getConfigurationAdaptor()
	{
		return new VmSecurityConfigurationAdaptor(logic.settingsLogic().getSettings().getVmSecurityConfig());
	}

	/**
	 * Get an updater class that can update the security configuration live
	 */
	public VmSecurityConfigurationUpdater getConfigurationUpdater(AuditSession auditSession)
	{
		return new VmSecurityConfigurationUpdater(logic.settingsLogic(), auditSession);
	}
}
