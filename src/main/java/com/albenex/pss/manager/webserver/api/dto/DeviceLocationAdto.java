package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class DeviceLocationAdto {
    public DeviceLocationAdto() {
    }
    public DeviceLocationAdto(java.lang.String p0) {
    }
}
