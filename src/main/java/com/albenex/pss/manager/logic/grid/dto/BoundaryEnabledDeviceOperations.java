/*
 * Carries two flags for the device operations a boundary service may perform, configuration
 * download and firmware upgrade.
 */
package com.albenex.pss.manager.logic.grid.dto;

/** Which device operations a boundary service may perform; none unless enabled. */
public class BoundaryEnabledDeviceOperations {
    public boolean configurationDownload;
    public boolean firmwareUpgrade;

    /**
     * Leaves both flags false, so no operation is enabled.
     */
    public BoundaryEnabledDeviceOperations() {
    }

    public BoundaryEnabledDeviceOperations(boolean configurationDownload, boolean firmwareUpgrade) {
        this.configurationDownload = configurationDownload;
        this.firmwareUpgrade = firmwareUpgrade;
    }

    @Override
    public String toString() {
        return "BoundaryEnabledDeviceOperations [configurationDownload=" + configurationDownload + ", firmwareUpgrade="
                + firmwareUpgrade + "]";
    }
}
