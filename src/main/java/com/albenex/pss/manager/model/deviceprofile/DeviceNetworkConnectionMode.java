package com.albenex.pss.manager.model.deviceprofile;

/**
 * Whether a device joins networks by itself or only when the user asks.
 */
public enum DeviceNetworkConnectionMode {
    AUTOMATIC("automatic"),
    MANUAL("manual");

    private final String value;

    DeviceNetworkConnectionMode(String value) {
        this.value = value;
    }

    /**
     * The name used for the mode in device configuration.
     */
    public String getValue() {
        return value;
    }
}
