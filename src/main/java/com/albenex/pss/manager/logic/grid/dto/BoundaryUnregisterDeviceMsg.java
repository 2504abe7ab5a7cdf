package com.albenex.pss.manager.logic.grid.dto;

/** Sent by a boundary service when the device with this serial number has gone. */
public class BoundaryUnregisterDeviceMsg {
    public String serialNumber;

    @Override
    public String toString() {
        return "BoundaryUnregisterDeviceMsg [serialNumber=" + serialNumber + "]";
    }
}
