/*
 * Copies the database backup settings from Settings for the web client, turning the backup mode
 * into an on or off flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for the database backup settings.
 */
public class BackupSettingsAdto extends BaseSettingsAdto {

    public boolean backupEnabled;
    public int backupRetainDays;
    public int backupRetainHours;

    public BackupSettingsAdto() {
    }

    public BackupSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        // True only for BackupMode.ENABLED; any other mode gives false.
        this.backupEnabled = settings.getBackupMode() == Settings.BackupMode.ENABLED;
        this.backupRetainDays = settings.getBackupRetainDays();
        this.backupRetainHours = settings.getBackupRetainHours();
    }
}
