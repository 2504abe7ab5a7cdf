package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a boundary service when a device connects to it: the device's type, serial number and
 * name (to reconcile it to a known device), its id at the boundary service and the service
 * instance serving it.
 */
public class BoundaryRegisterDeviceMsg {
    public String type;
    public String serialNumber;
    public String deviceName;
    public String deviceId;
    public String serviceInstanceId;

    @Override
    public String toString() {
        return "BoundaryRegisterDeviceMsg [type=" + type + ", serialNumber=" + serialNumber + ", deviceName=" + deviceName
                + ", deviceId=" + deviceId + ", serviceInstanceId=" + serviceInstanceId + "]";
    }
}
