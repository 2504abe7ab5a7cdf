package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the companion app provision device request.
 */
public class CompanionAppProvisionDeviceRequestAdto {

    public String deviceName;
    public String deviceId;
}
