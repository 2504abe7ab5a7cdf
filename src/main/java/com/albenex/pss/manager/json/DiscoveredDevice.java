/*
 * Read-only JSON view of one discovered device: its identifier and a USB driver record, set only
 * by reflective deserialization because there are no setters.
 */
package com.albenex.pss.manager.json;

public class DiscoveredDevice {
    private String did;
    private UsbDriverDevice pssUsb;

    protected DiscoveredDevice() {}

    public String getDid() {
        return did;
    }

    public UsbDriverDevice getPssUsb() {
        return pssUsb;
    }

    @Override
    public String toString() {
        // Returns the bare identifier, which is null if the JSON lacked it.
        return did;
    }
}
