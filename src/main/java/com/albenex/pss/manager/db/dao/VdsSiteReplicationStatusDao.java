package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteReplicationStatus;

/**
 * Data access for the metadata replication status of remote sites, kept per basestation.
 */
public class VdsSiteReplicationStatusDao extends DAO<VdsSiteReplicationStatus> {

	public VdsSiteReplicationStatusDao() {
		super(VdsSiteReplicationStatus.class);
	}

	/**
	 * The status recorded for the basestation of the site's account; null when there is none or
	 * the account has no basestation.
	 */
	public VdsSiteReplicationStatus getSiteStatus(VdsSiteAccount siteAccount) {
		if (siteAccount.getBasestation() == null) {
			return null;
		}
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("basestation"), siteAccount.getBasestation()));
		}));
	}
}
