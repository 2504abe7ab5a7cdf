/*
 * Firmware search filter choices, each carrying the display label that toString returns.
 */
package com.albenex.pss.manager.model;

/**
 * Options for the firmware search filter.
 *
 */
public enum FirmwareFilter {

    NONE("None"),
    DEFAULT("Default firmware"),
    NON_DEFAULT("Non-default firmware"),
    OTHER("Other...");

    private final String value;

    FirmwareFilter(String value) {
        this.value = value;
    }


    /**
     * Looks the constant up by its upper-cased name, not its label: "default" gives DEFAULT, while
     * "Default firmware" makes valueOf throw IllegalArgumentException.
     */
    public static FirmwareFilter toFirmwareFilter(String s) {
        if (s != null) {
            String uc = s.toUpperCase();
            return valueOf(uc);
        } else {
            return null;
        }
    }


    @Override
    public String toString() {
        return value;
    }
}
