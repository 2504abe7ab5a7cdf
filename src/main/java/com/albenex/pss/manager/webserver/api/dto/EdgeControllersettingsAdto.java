/*
 * Holds an edge controller's serial, its network and Wi-Fi settings, two DNS and two NTP servers,
 * and its site id, with no logic of its own.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ConfigIncludeOption;

/**
 * Web API JSON for the edge controllersettings.
 */
public class EdgeControllersettingsAdto {

    public String serial;
    public ConfigIncludeOption networkOption;
    public ConfigIncludeOption wifiOption;
    public String wifiSsid;
    public String wifiPassword;
    public String address;
    public String gateway;
    public String dns1;
    public String dns2;
    public String ntp1;
    public String ntp2;
    public long siteId;
}
