/*
 * A persisted record of when configuration, firmware and tags were last synced. Each timestamp is
 * set on its own through update, which can stamp several service types with the same instant in
 * one call.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;

import java.time.Instant;

import jakarta.persistence.Entity;

@Entity
public class CCVaultSyncStatus extends HibernateEntity {
	private Instant configLastSyncedTimeStamp;
	private Instant firmwareLastSyncedTimeStamp;
	private Instant tagsLastSyncedTimeStamp;
	
	public CCVaultSyncStatus() {}
	
	/**
	 * Copies only the three timestamps. A null source leaves all three null, like the no-argument
	 * constructor.
	 */
	public CCVaultSyncStatus(CCVaultSyncStatus that) {
		if (that != null) {
			this.configLastSyncedTimeStamp = that.configLastSyncedTimeStamp;
			this.firmwareLastSyncedTimeStamp = that.firmwareLastSyncedTimeStamp;
			this.tagsLastSyncedTimeStamp = that.tagsLastSyncedTimeStamp;
		}
	}
	
	public Instant getConfigLastSyncedTimeStamp() {
		return configLastSyncedTimeStamp;
	}
	
	public void setConfigLastSyncedTimeStamp(Instant configLastSyncedTimeStamp) {
		this.configLastSyncedTimeStamp = configLastSyncedTimeStamp;
	}
	
	public Instant getFirmwareLastSyncedTimeStamp() {
		return firmwareLastSyncedTimeStamp;
	}
	
	public void setFirmwareLastSyncedTimeStamp(Instant firmwareLastSyncedTimeStamp) {
		this.firmwareLastSyncedTimeStamp = firmwareLastSyncedTimeStamp;
	}
	
	public Instant getTagsLastSyncedTimeStamp() {
		return tagsLastSyncedTimeStamp;
	}
	
	public void setTagsLastSyncedTimeStamp(Instant tagsLastSyncedTimeStamp) {
		this.tagsLastSyncedTimeStamp = tagsLastSyncedTimeStamp;
	}
	
	/**
	 * Sets the timestamp of each listed type to the same instant. For example, update(t,
	 * CONFIGURATION, TAGS) sets the config and tags timestamps to t and leaves the firmware
	 * timestamp unchanged. Passing no types does nothing, a repeated type is just set twice, and
	 * types without a case are ignored.
	 */
	public void update(Instant timeStamp, CCVaultServiceType... syncTypes) {
		for (CCVaultServiceType syncType : syncTypes) {
			switch(syncType) {
			case CONFIGURATION:
				configLastSyncedTimeStamp = timeStamp;
				break;
			case FIRMWARE:
				firmwareLastSyncedTimeStamp = timeStamp;
				break;
			case TAGS: 
				tagsLastSyncedTimeStamp = timeStamp;
			}
		}
	}
}
