package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for a firmware version found on at least one device, for search filters.
 */
public class DeviceFirmwareVersionAdto {

    public String version;

    public DeviceFirmwareVersionAdto() {
    }

    public DeviceFirmwareVersionAdto(String version) {
        this.version = version;
    }
}
