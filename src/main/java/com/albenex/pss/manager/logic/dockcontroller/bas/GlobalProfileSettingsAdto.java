/*
 * Plain Gson data holder: each field is serialized under the short JSON key given by its
 * @SerializedName annotation, not under its Java field name.
 */
package com.albenex.pss.manager.logic.dockcontroller.bas;

import com.google.gson.annotations.SerializedName;

public class GlobalProfileSettingsAdto {
    @SerializedName("ec")
    public boolean deviceExpectConnectivityOnCharger;

    @SerializedName("cl")
    public int deviceConnectionLossRestartTime;

    @SerializedName("pc")
    public boolean partialChargeBattery;

    @SerializedName("swc")
    public boolean shutdownWhenCharged;

    @SerializedName("ial")
    public boolean includeAllButtonPressesInAuditLog;
}
