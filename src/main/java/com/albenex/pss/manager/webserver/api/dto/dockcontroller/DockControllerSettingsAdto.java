/*
 * Carries dock controller settings over the web API. The Settings-based constructor copies both
 * mode-switch timeouts, the offload defaults identifier and the device-group flag on top of
 * whatever the base class sets, while the no-argument constructor leaves every field at its Java
 * default.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.model.DockControllerSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.AcsConnectorPolicy;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;

public class DockControllerSettingsAdto extends BaseSettingsAdto {
    public int switchToBasModeTimeout;
    public int switchToVmModeTimeout;
    public String offloadDefaultsIdentifier;
    public boolean enableDeviceGroups;
    /**
     * These two are boxed so they can hold null, and neither constructor sets them.
     */
    public Integer basDownloadChunkDelayMs;
    public Integer basMaxDownloadChunkSize;

    // Not filled from the settings model by the constructor below.
    public AcsConnectorPolicy acsConnectorPolicy;

    public DockControllerSettingsAdto() {
    }

    public DockControllerSettingsAdto(Settings apiSettings, boolean readOnly) {
        super(apiSettings, readOnly);
        // If getDockControllerSettings returns null, the first field read below throws
        // NullPointerException.
        DockControllerSettings dcSettings = apiSettings.getDockControllerSettings();
        switchToBasModeTimeout = dcSettings.switchToBasModeTimeout;
        switchToVmModeTimeout = dcSettings.switchToVmModeTimeout;
        offloadDefaultsIdentifier = dcSettings.offloadDefaultsIdentifier;
        enableDeviceGroups = apiSettings.getEnableDeviceGroups();
    }

    @Override
    public String toString() {
        // Only the two timeouts and the connector policy are printed; the other fields never show
        // up in this text.
        StringBuilder sb = new StringBuilder();
        sb.append("switchToBasModeTimeout=").append(this.switchToBasModeTimeout);
        sb.append(", switchToVmModeTimeout=").append(this.switchToVmModeTimeout);
        sb.append(", acsConnectorPolicy=").append(this.acsConnectorPolicy);
        return sb.toString();
    }
}
