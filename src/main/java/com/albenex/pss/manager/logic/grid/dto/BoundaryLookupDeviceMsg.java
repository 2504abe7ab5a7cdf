package com.albenex.pss.manager.logic.grid.dto;

/** Asks which service instance serves the device with this serial number. */
public class BoundaryLookupDeviceMsg {
    public String serialNumber;

    @Override
    public String toString() {
        return "BoundaryLookupDeviceMsg [serialNumber=" + serialNumber + "]";
    }
}
