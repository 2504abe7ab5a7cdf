package com.albenex.pss.manager.auth;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Operating system login of the server's tools: the JAAS entries of the platform login modules.
 */
public class Authorisation {

	/**
	 * JAAS entry of the Unix login module, which takes the user and groups of the running process.
	 */
	public static class UnixLoginModuleAppConfigurationEntry extends AppConfigurationEntry {

		public UnixLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug) {
			super("com.sun.security.auth.module.UnixLoginModule", controlFlag,
					Map.of("debug", Boolean.toString(debug)));
		}
	}

	/**
	 * JAAS entry of the Windows NT login module, which takes the user and groups of the running
	 * process.
	 */
	public static class NTLoginModuleAppConfigurationEntry extends AppConfigurationEntry {

		public NTLoginModuleAppConfigurationEntry(LoginModuleControlFlag controlFlag, boolean debug, boolean debugNative) {
			super("com.sun.security.auth.module.NTLoginModule", controlFlag,
					Map.of("debug", Boolean.toString(debug), "debugNative", Boolean.toString(debugNative)));
		}
	}
}
