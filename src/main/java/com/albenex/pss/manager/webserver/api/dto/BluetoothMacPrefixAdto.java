package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the bluetooth mac prefix.
 */
public class BluetoothMacPrefixAdto {

    public String macPrefix;
}
