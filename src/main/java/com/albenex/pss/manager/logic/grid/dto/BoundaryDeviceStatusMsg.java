package com.albenex.pss.manager.logic.grid.dto;

/**
 * The answer to a device registration or lookup: the service instance already serving the device
 * (null when none), and for a registration the device's serial number, id and the device id it
 * was reconciled to.
 */
public class BoundaryDeviceStatusMsg {
    public String serviceInstanceId;
    public String serialNumber;
    public String deviceId;
    public String did;

    @Override
    public String toString() {
        return "BoundaryDeviceStatusMsg [serviceInstanceId=" + serviceInstanceId + ", serialNumber=" + serialNumber
                + ", deviceId=" + deviceId + ", did=" + did + "]";
    }
}
