/*
 * Adds a domain_user entry for column pss_user with a null value, and lists domain_user as both a
 * reconstrained and a reindexed table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPssUserDomainUserAssociationEntity extends SimpleUpgrader
{
	public AddPssUserDomainUserAssociationEntity()
	{
		super(
			new DefaultValueEntry("domain_user", "pss_user", null)
		);
	}

	/**
	 * Each override returns a single-name list, so no other table is named by this upgrader.
	 */
	@Override
	public String[] getNamesOfReconstrainedTables()
	{
		return namesOfReconstrainedTables("domain_user");
	}

	@Override
	public String[] getNamesOfReindexedTables()
	{
		return namesOfReindexedTables("domain_user");
	}
}
