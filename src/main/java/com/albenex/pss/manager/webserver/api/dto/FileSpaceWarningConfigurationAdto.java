/*
 * Web API view of the footage, backup and export file-space warning thresholds, copied from
 * Settings when it is built; the read-only flag is passed to the base class.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

public class FileSpaceWarningConfigurationAdto extends BaseSettingsAdto {
	
	public Integer footageThresholdWarning;
	public Integer backupThresholdWarning;
	public Integer exportThresholdWarning;

	public FileSpaceWarningConfigurationAdto(Settings systemSettings, boolean readOnly) {
		super(systemSettings, readOnly);
		footageThresholdWarning = systemSettings.getFileSpaceFootageThreshold();
		backupThresholdWarning = systemSettings.getFileSpaceBackupThreshold();
		exportThresholdWarning = systemSettings.getFileSpaceExportThreshold();
	}
}
