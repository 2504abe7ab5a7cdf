/*
 * Reads and updates the firmware upgrade settings through SettingsResource helpers. GET copies the
 * settings into an adto under lock and marks it read-only when the caller lacks the edit
 * permission. PUT range-checks the dock controller upgrade window. It then hands the adto to
 * SettingsResource.updateSettings with a callback that passes every field to
 * Settings.updateFirmwareSettings. Finally it reads the settings again through GET, so the reply
 * holds what was stored.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.BaseSettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;

/**
 * Firmware upgrade settings (/api/settings/firmware-settings): automatic upgrade of devices, of
 * vehicle devices, of dock controllers (within a daily window, in seconds after midnight) and of
 * other controllers, and whether the newest firmware is the default.
 */
@PssPermissionRequired(PssPermission.DEVICE_FIRMWARE_SETTINGS_VIEW)
public class FirmwareSettingsResource extends PssSubResource {

    /**
     * 24 × 60 × 60 = 86400 seconds, the upper bound for the upgrade window times.
     */
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    /** Web API JSON for the firmware settings. */
    public static class FirmwareSettingsAdto extends BaseSettingsAdto {
        public boolean firmwareAutoUpgradeEnabled;
        public boolean firmwareVehicleAutoUpgradeEnabled;
        public boolean dcAutoUpgradeEnabled;
        /**
         * Seconds after midnight; PUT accepts a start of 0 to 86399 and an end of 0 to 86400.
         */
        public int dcAutoUpgradeWindowStartTime;
        public int dcAutoUpgradeWindowEndTime;
        public boolean ecAutoUpgradeEnabled;
        public boolean firmwareUseLatestByDefault;

        /**
         * No-argument constructor, used when a request body is read into this class.
         */
        public FirmwareSettingsAdto() {
        }

        public FirmwareSettingsAdto(Settings settings, boolean readOnly) {
            super(settings, readOnly);
            firmwareAutoUpgradeEnabled = settings.isFirmwareAutoUpgradeEnabled();
            firmwareVehicleAutoUpgradeEnabled = settings.isFirmwareVehicleAutoUpgradeEnabled();
            dcAutoUpgradeEnabled = settings.isDcAutoUpgradeEnabled();
            dcAutoUpgradeWindowStartTime = settings.getDcAutoUpgradeWindowStartTime();
            dcAutoUpgradeWindowEndTime = settings.getDcAutoUpgradeWindowEndTime();
            ecAutoUpgradeEnabled = settings.isEcAutoUpgradeEnabled();
            firmwareUseLatestByDefault = settings.getFirmwareUseLatestByDefault();
        }
    }

    protected FirmwareSettingsResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public FirmwareSettingsAdto getFirmwareSettings() {
        // Worked out once before withLocked, so the lambda only copies values out of the settings.
        boolean readOnly = !hasPermission(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new FirmwareSettingsAdto(s, readOnly));
    }

    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_FIRMWARE_SETTINGS_EDIT)
    public FirmwareSettingsAdto updateFirmwareSettings(FirmwareSettingsAdto adto) {
        // A null adto skips this check. Example: start 3600 and end 7200 is a window from 01:00 to
        // 02:00. A start of 86400 is rejected, because midnight must be given as 0. An end of
        // 86400 passes, so a window may run to the end of the day.
        if (adto != null && (adto.dcAutoUpgradeWindowStartTime < 0 || adto.dcAutoUpgradeWindowStartTime >= SECONDS_PER_DAY
                || adto.dcAutoUpgradeWindowEndTime < 0 || adto.dcAutoUpgradeWindowEndTime > SECONDS_PER_DAY)) {
            throw badRequest("Invalid dock controller upgrade window");
        }
        // The arguments follow the parameter order of updateFirmwareSettings, not the field order:
        // the vehicle auto-upgrade flag goes last.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateFirmwareSettings(adto.firmwareAutoUpgradeEnabled,
                adto.dcAutoUpgradeEnabled, adto.dcAutoUpgradeWindowStartTime, adto.dcAutoUpgradeWindowEndTime,
                adto.ecAutoUpgradeEnabled, adto.firmwareUseLatestByDefault, adto.firmwareVehicleAutoUpgradeEnabled));
        // Answers with a fresh read, so the client sees the values as stored, not an echo of its
        // request.
        return getFirmwareSettings();
    }
}
