package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the network configuration.
 */
public class NetworkConfigurationAdto {

    public String auth;
}
