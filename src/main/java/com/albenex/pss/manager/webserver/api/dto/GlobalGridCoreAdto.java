package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the global grid core.
 */
public class GlobalGridCoreAdto {

    public boolean overrideWarnings;
    public String password;
    public boolean core;
    public String databaseHost;
    public String databaseAcceptAddresses;
    public String csp;
    public boolean enableLegacyWorkers;
    public boolean awaitActiveRestart;
    public boolean showDatabaseConfig;
}
