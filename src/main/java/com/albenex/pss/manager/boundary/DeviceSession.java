package com.albenex.pss.manager.boundary;

/**
 * A device connected through a boundary service instance: which instance serves it, the device's
 * serial number and id there, and the device id it was reconciled to (null when not known here).
 */
public class DeviceSession {

    private final String serviceInstanceId;
    private final String serialNumber;
    private final String deviceId;
    private final String did;

    public DeviceSession(String serviceInstanceId, String serialNumber, String deviceId) {
        this(serviceInstanceId, serialNumber, deviceId, null);
    }

    public DeviceSession(String serviceInstanceId, String serialNumber, String deviceId, String did) {
        this.serviceInstanceId = serviceInstanceId;
        this.serialNumber = serialNumber;
        this.deviceId = deviceId;
        this.did = did;
    }

    public String getServiceInstanceId() {
        return serviceInstanceId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDid() {
        return did;
    }

    @Override
    public String toString() {
        return serialNumber + "@" + serviceInstanceId;
    }
}
