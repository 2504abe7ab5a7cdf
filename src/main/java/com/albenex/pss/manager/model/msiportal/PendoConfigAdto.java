package com.albenex.pss.manager.model.msiportal;

/**
 * The analytics configuration read from the portal; cspUrls is the space-separated list of hosts the web
 * client's content security policy must allow for the analytics scripts.
 */
public class PendoConfigAdto {
	public String cspUrls;
}
