package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the most recent known location of a device.
 */
public class DeviceLocationAdto {

    public String location;

    public DeviceLocationAdto() {
    }

    public DeviceLocationAdto(String location) {
        this.location = location;
    }
}
