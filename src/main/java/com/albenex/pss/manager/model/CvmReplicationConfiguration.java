package com.albenex.pss.manager.model;

import java.io.Serializable;

import com.albenex.pss.manager.hibernate.JsonUserType;

import lombok.EqualsAndHashCode;

/**
 * What a central manager replicates to its sites beyond the basic metadata: the crypto keys, the device profiles,
 * and whether it issues the sites' VMA CA certificates. Received from the central manager and stored as one JSON
 * column of the configuration row.
 */
@EqualsAndHashCode
public class CvmReplicationConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Binds this class to a JSON column.
	 */
	public static class CvmReplicationConfigurationUserType extends JsonUserType<CvmReplicationConfiguration> {
		public CvmReplicationConfigurationUserType() {
			super(CvmReplicationConfiguration.class);
		}
	}

	public boolean replicateKeys;
	public boolean replicateDeviceProfiles;
	public boolean canIssueVmaCaCerts;
}
