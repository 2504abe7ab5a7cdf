package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Which files of an export job's vault upload have already been uploaded, by file name, so that a rerun of the
 * job skips them. Kept as JSON in the job's cc_vault_incident_upload_record column (the one column the upgrade
 * step adds for it).
 */
public class CCVaultUploadRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class CCVaultUploadRecordUserType extends JsonUserType<CCVaultUploadRecord> {
		public CCVaultUploadRecordUserType() {
			super(CCVaultUploadRecord.class);
		}
	}

	private Set<String> completedFiles = new HashSet<>();

	public boolean isCompleted(String fileName) {
		return completedFiles.contains(fileName);
	}

	public void setCompleted(String fileName) {
		completedFiles.add(fileName);
	}
}
