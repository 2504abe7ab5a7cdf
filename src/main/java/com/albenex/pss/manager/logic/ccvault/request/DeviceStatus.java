package com.albenex.pss.manager.logic.ccvault.request;

/**
 * The device status sent with an upload request.
 */
public class DeviceStatus {
    public Battery battery;

    public DeviceStatus() {
    }
}
