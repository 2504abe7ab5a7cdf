/*
 * Reads the single installation-flags record under a lock. On first use it builds a new record
 * with every flag set to true and the last auto-granted permission set to the latest auto-grant
 * id, then saves and returns it.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.InstallationFlags;

public class InstallationFlagsDao extends SingletonDAO<InstallationFlags> {
	public InstallationFlagsDao(DataSourceIdentity identity) {
		super(InstallationFlags.class, identity);
	}
	public InstallationFlags get() { 
		// loadLocked gives null when no record exists yet. Otherwise the stored flags are returned
		// unchanged, so the defaults below are applied only once per installation.
		InstallationFlags newInstallationFlags = loadLocked();
		if (newInstallationFlags == null) {
			newInstallationFlags = new InstallationFlags();
			
			// a new installation starts with all flags set
			newInstallationFlags.setLastAutoGrantedPermission(PssPermission.getLatestAutoGrantPermissionId());
			newInstallationFlags.setMinimizedAuditLogChargerEvents(true);
			newInstallationFlags.setRequiresInitialSetup(true);
			newInstallationFlags.setHaveSetupRtspAuthMode(true);
			newInstallationFlags.setoAuth2MappingSetup(true);
			newInstallationFlags.setCheckedDefaultAlbenexColourScheme(true);
			newInstallationFlags.setMovedEmailProperties(true);
			newInstallationFlags.setFixRealmsSettingsConfig(true);
			newInstallationFlags.setUpdatedExportJobPriorities(true);
			newInstallationFlags.setEncryptFileSpaceEncryptionKeys(true);
			newInstallationFlags.setV200DeviceProfileAudioDefaultCorrect(true);
			save(newInstallationFlags);
		}
		
		return newInstallationFlags;
	}
}
