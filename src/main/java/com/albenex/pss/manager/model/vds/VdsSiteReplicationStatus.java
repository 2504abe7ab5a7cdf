package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Basestation;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * How far the metadata of a remote site has been imported: the highest version number of the
 * last imported window, and when that import happened. One row per site basestation; the next
 * window a site sends must start no later than the recorded version, so nothing is skipped.
 */
@Entity
public class VdsSiteReplicationStatus extends SerializableHibernateEntity {
	private static final long serialVersionUID = 1L;

	private Basestation basestation;
	private Long lastMetadataImportLatestVersionNumber;
	private Date lastMetadataImportTime;

	public VdsSiteReplicationStatus() {
	}

	@ManyToOne(fetch = FetchType.EAGER, optional = false)
	@JoinColumn(name = "basestation_id", nullable = false, unique = true)
	public Basestation getBasestation() {
		return basestation;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	/** The last version of the last imported window; null before the first import. */
	public Long getLastMetadataImportLatestVersionNumber() {
		return lastMetadataImportLatestVersionNumber;
	}

	public void setLastMetadataImportLatestVersionNumber(Long lastMetadataImportLatestVersionNumber) {
		this.lastMetadataImportLatestVersionNumber = lastMetadataImportLatestVersionNumber;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastMetadataImportTime() {
		return lastMetadataImportTime;
	}

	public void setLastMetadataImportTime(Date lastMetadataImportTime) {
		this.lastMetadataImportTime = lastMetadataImportTime;
	}

	@Override
	public String toString() {
		return "VdsSiteReplicationStatus[" + basestation + " v" + lastMetadataImportLatestVersionNumber + " at " + lastMetadataImportTime + "]";
	}
}
