/*
 * Snapshot of device-related settings for the API. The constructor first lets the base class
 * handle the shared settings and the read-only flag, then copies each device value from Settings
 * into a public field. Most fields map one getter to one field. expectConnectivityOnChargerEnabled
 * is combined from two sources, and hasActiveDeviceCA comes from the caller instead of from
 * Settings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Settings;

/**
 * No no-argument constructor is declared, so every instance is built from a Settings object.
 */
public class DeviceSettingsAdto extends BaseSettingsAdto {

    /**
     * This field and minChargeTime come from the touch-assign settings, although their names drop
     * that prefix. minChargeTime is in minutes.
     */
    public boolean                  fullBatteryRequired;
    public int                      minChargeTime;
    public boolean                  enableDeviceDiscovery;
    public DeviceAssignmentMode     defaultDeviceAssignmentMode;
    public long                     downloadThrottleSize;
    public boolean                  externalAppConfigEnabled;
    public boolean                  showQrCodeBootstrapScreen;
    public boolean                  mothballedDownloads;
    public boolean                  partialChargeBattery;
    public boolean                  deviceExpectConnectivityOnCharger;
    public int                      deviceConnectionLossRestartTime;
    public boolean                  shiftLongFieldTrips;
    public int                      maxShiftTimeMinutes;
    public boolean                  unassignedRecordingEnabled;
    public String                   unassignedRecordingUsername;
    public String                   bluetoothMacAddressRange;
    public boolean                  footageSigningEnabled;
    public boolean                  downloadOldestFirst;
    public String                   defaultOwnerUsername;
    public boolean                  deviceMaintenanceDockedEnabled;
    public boolean                  deviceScheduledMaintenanceEnabled;
    /**
     * The hour is copied as it is; this constructor enforces no range on it.
     */
    public int                      deviceScheduledMaintenanceHour;
    public boolean                  missingDeviceThresholdEnabled;
    public int                      missingDeviceThresholdHours;
    public boolean                  shutdownWhenCharged;
    public boolean expectConnectivityOnChargerEnabled;
    public boolean                  hasActiveDeviceCA;
    public DeviceProfileFamily      deviceDefaultProfileFamily;
    public boolean                  includeAllButtonPressesInAuditLog;

    /**
     * settings must be non-null, since both super and the lines below call methods on it. readOnly
     * is passed only to the base class.
     */
    public DeviceSettingsAdto(Settings settings, boolean readOnly, boolean hasActiveDeviceCA) {
        super(settings, readOnly);
        this.fullBatteryRequired = settings.isTouchAssignFullBatteryRequired();
        this.minChargeTime = settings.getTouchAssignMinChargeTimeMinutes();
        this.enableDeviceDiscovery = settings.isDeviceDiscoveryEnabled();
        this.defaultDeviceAssignmentMode = settings.getDefaultDeviceAssignmentMode();
        this.downloadThrottleSize = settings.getDownloadThrottleSize();
        this.externalAppConfigEnabled = settings.isExternalAppConfigEnabled();
        this.showQrCodeBootstrapScreen = settings.getShowQrCodeBootstrapScreen();
        // Several getters here are named differently from their fields, for example
        // getEnableMothballedDownloads for mothballedDownloads. Check the getter, not the field
        // name, when changing a mapping.
        this.mothballedDownloads = settings.getEnableMothballedDownloads();
        this.partialChargeBattery = settings.getPartialChargeBattery();
        this.deviceExpectConnectivityOnCharger = settings.isDeviceExpectConnectivityOnCharger();
        this.deviceConnectionLossRestartTime = settings.getDeviceConnectionLossRestartTime();
        this.shiftLongFieldTrips = settings.isShiftLongFieldTrips();
        this.maxShiftTimeMinutes = settings.getMaxShiftTimeMinutes();
        this.unassignedRecordingEnabled = settings.isUnassignedRecordingEnabled();
        this.unassignedRecordingUsername = settings.getUnassignedRecordingUsername();
        this.bluetoothMacAddressRange = settings.getBluetoothMacAddressRange();
        this.footageSigningEnabled = settings.isDeviceFootageSigningEnabled();
        this.downloadOldestFirst = settings.getDownloadOldestFilesFirst();
        this.defaultOwnerUsername = settings.getDefaultOwnerUsername();
        this.deviceMaintenanceDockedEnabled = settings.isDeviceMaintenanceDockedEnabled();
        this.deviceScheduledMaintenanceEnabled = settings.isDeviceScheduledMaintenanceEnabled();
        this.deviceScheduledMaintenanceHour = settings.getDeviceScheduledMaintenanceHour();
        this.missingDeviceThresholdEnabled = settings.isMissingDeviceThresholdEnabled();
        this.missingDeviceThresholdHours = settings.getMissingDeviceThresholdHours();
        this.shutdownWhenCharged = settings.isShutdownWhenCharged();
        // True if either the init settings or the current device setting enable it. For example,
        // init false and device setting true gives true. This line reads
        // deviceExpectConnectivityOnCharger, so it must stay after that field is assigned above.
        // getInitSettings() must also be non-null.
        this.expectConnectivityOnChargerEnabled = settings.getInitSettings().getExpectConnectivityOnChargerEnabled() || this.deviceExpectConnectivityOnCharger;
        // Supplied by the caller, not read from Settings.
        this.hasActiveDeviceCA = hasActiveDeviceCA;
        this.deviceDefaultProfileFamily = settings.getDefaultDeviceProfileFamily();
        this.includeAllButtonPressesInAuditLog = settings.isIncludeAllButtonPressesInAuditLog();
    }

}
