package com.albenex.pss.manager.logic.notification;

import com.albenex.pss.manager.model.Device;

/**
 * The device a streaming notification is about, the address its live stream can be watched at,
 * and the device's external id.
 */
public class DeviceStreamInfo {

    public final Device device;

    public final String streamUrl;

    public final String externalId;

    public DeviceStreamInfo(Device device, String streamUrl, String externalId) {
        this.device = device;
        this.streamUrl = streamUrl;
        this.externalId = externalId;
    }
}
