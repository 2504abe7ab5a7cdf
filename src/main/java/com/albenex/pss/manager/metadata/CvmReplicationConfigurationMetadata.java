/*
 * Wraps the CVM replication configuration and the VM CA configuration in one metadata element. The
 * values are stored as given, with no checks, and the no-argument constructor leaves both null.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.CvmVmCaConfiguration;

/**
 * Defines settings that a cvm will need to boot up and support replication.
 */
public class CvmReplicationConfigurationMetadata extends AutoHashingConfigurationMetadataElement
{
	private CvmReplicationConfiguration cvmReplicationConfiguration;
	private CvmVmCaConfiguration vmCaConfiguration;

	// Constructor for serialization
	protected CvmReplicationConfigurationMetadata() { }

	/**
	 * The vmaCaConfiguration argument is stored in the vmCaConfiguration field, and
	 * getVmCaConfiguration reads it back.
	 */
	public CvmReplicationConfigurationMetadata(CvmReplicationConfiguration cvmReplicationConfiguration, CvmVmCaConfiguration vmaCaConfiguration)
	{
		this.cvmReplicationConfiguration = cvmReplicationConfiguration;
		this.vmCaConfiguration = vmaCaConfiguration;
	}

	public CvmReplicationConfiguration getCvmReplicationConfiguration()
	{
		return this.cvmReplicationConfiguration;
	}

	public CvmVmCaConfiguration getVmCaConfiguration()
	{
		return vmCaConfiguration;
	}
}
