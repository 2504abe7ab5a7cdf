/*
 * Adds the pss_user_principals object and lists user_auto_share_user as reindexed, each through
 * the AbstractUpgrader helpers called via super.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddPssUserPrincipalsTable extends AbstractUpgrader {

	@Override
	public String[] getNamesOfAddedObjects() {
		return super.namesOfAddedObjects("pss_user_principals");
	}

	@Override
	public String[] getNamesOfReindexedTables() {
		return super.namesOfReindexedTables("user_auto_share_user");
	}

}
