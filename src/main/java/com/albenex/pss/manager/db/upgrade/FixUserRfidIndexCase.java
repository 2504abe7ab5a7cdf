/*
 * Schema upgrader that reindexes pss_user_rfid_id only on SQL Server. Other databases get the
 * inherited reindex list.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;

public class FixUserRfidIndexCase extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReindexedTables() {
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return super.namesOfReindexedTables("pss_user_rfid_id");
		} else {
			return super.getNamesOfReindexedTables();
		}
	}

}
