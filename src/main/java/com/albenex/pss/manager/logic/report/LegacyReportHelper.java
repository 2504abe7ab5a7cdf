/*
 * Gives report code a small set of lookups, each delegated to Logic or to a fresh audit read
 * repository: VDS site accounts, configured devices, audit filter users, the incident retention
 * type, file store locks and the freeze check. The audit queries open their repository in
 * try-with-resources, so it is closed after that one query even when the query throws. Nothing is
 * cached between calls.
 */
package com.albenex.pss.manager.logic.report;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.repositories.AuditReadRepository;
import com.albenex.pss.manager.repositories.AuditRepositoryFactory;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class LegacyReportHelper  {

	private final Logic logic;
	private final AuditRepositoryFactory auditRepositoryFactory;

	public LegacyReportHelper(
			Logic logic,
			AuditRepositoryFactory auditRepositoryFactory) {
		this.logic = logic;
		this.auditRepositoryFactory = auditRepositoryFactory;
	}

	public List<VdsSiteAccount> getVdsSiteAccounts(boolean includeDeleted) {
		return logic.getVdsSiteAccounts(includeDeleted);
	}

	/**
	 * When the store is frozen, the FileStoreUnavailableException from Logic passes to the caller
	 * unchanged.
	 */
	public void checkNotFrozen() throws FileStoreUnavailableException {
		logic.checkNotFrozen();
	}

	public IncidentDeletionPolicy.ConfigurationType getIncidentRetentionConfigurationType() {
		return logic.getSettings().getDeletionPolicy().getIncidentRetentionConfigurationType();
	}

	/**
	 * The locked directory from Logic is returned as is, and this helper keeps no reference to it.
	 */
	public LockedFileStoreDir getLockedFileStoreDir(FileSpaceObject obj) throws FileStoreLockException {
		return logic.getLockedFileStoreDir(obj);
	}

	/**
	 * Excludes the given event types and counts devices rather than entries, using a repository
	 * opened just for this call.
	 */
	public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, AuditEntry.EventType[] ignoredEvents) {
		try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository()) {
			return repo.countDevicesWithReportAuditEntries(startDate, endDate, ignoredEvents);
		}
	}

	public List<Device> getConfiguredDevices() {
		return logic.getConfiguredDevices();
	}

	/**
	 * Results go to resultProcessor instead of being returned. The repository stays open for the
	 * whole call and closes once findDeviceReportEntries returns.
	 */
	public void findAuditReportEntries(Date startDate, Date endDate, Device device, AuditEntry.EventType[] ignoredEventTypes, QueryResultProcessor<AuditEntry> resultProcessor) {
		try (AuditReadRepository repo = auditRepositoryFactory.createReadRepository()) {
			repo.findDeviceReportEntries(startDate, endDate, device, ignoredEventTypes, resultProcessor);
		}
	}

	public AuditFilterUser findAuditFilterUserByUsername(String username) {
		return logic.findAuditFilterUserByUsername(username);
	}
}
