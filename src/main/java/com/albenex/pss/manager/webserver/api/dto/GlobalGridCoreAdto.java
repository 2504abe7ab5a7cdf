/*
 * Carries the grid core settings between the server and the web client. The values come from the
 * stored grid core settings, and fallbacks are used when this server is not a core. The two
 * provider interfaces supply the fallback CSP and database host, and they are called only when
 * core is false.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

public class GlobalGridCoreAdto extends BaseSettingsAdto
{
	public boolean core;
	public String password;
	public boolean enableLegacyWorkers;
	public String csp;
	public String databaseHost;
	public String databaseAcceptAddresses;
	public boolean awaitActiveRestart;
	public boolean overrideWarnings;
	public boolean readonly;
	public boolean isLegacyMaster;
	public boolean showDatabaseConfig;

	/** For the client's JSON. */
	public GlobalGridCoreAdto()
	{
	}

	public GlobalGridCoreAdto(Settings settings, GridCoreSettings gridMasterSettings, String initDbHost,
			String initDbAcceptAddresses, FallbackDbHostProvider fallbackDbHostProvider,
			String fallbackDatabaseAcceptAddresses, boolean isLegacyMaster,
			FallbackCspProvider fallbackCspProvider, boolean readonly, boolean showDatabaseConfig)
	{
		super(settings, readonly);

		this.core = gridMasterSettings.enabled;
		this.password = gridMasterSettings.password;
		this.enableLegacyWorkers = gridMasterSettings.enableLegacyWorkers;
		this.awaitActiveRestart = gridMasterSettings.awaitActiveRestart;

		// An enabled core shows exactly what it stores, even empty values. Otherwise the database
		// host and accept addresses come from the init values, and any empty value is replaced by
		// its fallback; an empty csp falls back to getFallbackCsp().
		if (this.core)
		{
			this.csp = gridMasterSettings.csp;
			this.databaseHost = gridMasterSettings.workerDatabaseHost;
			this.databaseAcceptAddresses = gridMasterSettings.databaseAcceptAddresses;
		}
		else
		{
			this.csp = StringUtil.defaultIfEmpty(gridMasterSettings.csp, fallbackCspProvider.getFallbackCsp());
			this.databaseHost = StringUtil.defaultIfEmpty(initDbHost, fallbackDbHostProvider.getFallbackProvider());
			this.databaseAcceptAddresses = StringUtil.defaultIfEmpty(initDbAcceptAddresses, fallbackDatabaseAcceptAddresses);
		}

		this.readonly = readonly;
		// Enabling legacy workers is enough on its own to mark this server as a legacy master.
		this.isLegacyMaster = isLegacyMaster || this.enableLegacyWorkers;
		this.showDatabaseConfig = showDatabaseConfig;
	}

	/**
	 * Asked only for a core that is not enabled, when the init database host is empty.
	 */
	public interface FallbackDbHostProvider
	{
		String getFallbackProvider();
	}

	public interface FallbackCspProvider
	{
		String getFallbackCsp();
	}
}
