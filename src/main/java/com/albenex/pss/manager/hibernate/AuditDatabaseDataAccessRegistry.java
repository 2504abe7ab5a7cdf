/*
 * Gathers the DAOs for audit entries, audit locations and basestations, together with the data
 * source identity they share, into one object whose fields callers read directly.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.db.dao.AuditLocationDao;
import com.albenex.pss.manager.db.dao.BasestationDao;
import com.albenex.pss.manager.db.dao.DaoProvider;

public class AuditDatabaseDataAccessRegistry {
	private final DataSourceIdentity identity;

	public final AuditEntryDao auditEntries;
	public final AuditLocationDao auditLocation;
	public final BasestationDao basestation;

	/**
	 * Every DAO is created once, here, from the same provider, so all three are bound to that
	 * provider's data source; a null provider fails immediately.
	 */
	public AuditDatabaseDataAccessRegistry(DaoProvider daoProvider) {
		this.identity = daoProvider.getIdentity();
		this.auditEntries = daoProvider.createDao(AuditEntryDao.class);
		this.auditLocation = daoProvider.createDao(AuditLocationDao.class);
		this.basestation = daoProvider.createDao(BasestationDao.class);
	}

	public DataSourceIdentity getIdentity() {
		return identity;
	}
}
