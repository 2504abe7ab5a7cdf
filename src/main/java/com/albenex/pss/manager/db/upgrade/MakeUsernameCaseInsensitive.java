/*
 * Adds pss_user.username_lower and fills it with the lowercased username, restructuring and
 * reconstraining pss_user along the way.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeUsernameCaseInsensitive extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("pss_user");
	}
	
	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("pss_user");
	}

	/**
	 * For existing rows, the new column starts as an empty string, which doPostUpgradeOperations
	 * then overwrites.
	 */
	@Override
	public String getNewColumnDefault(Table newTable, Column newColumn) {
		if (newColumn.namesMatch(newTable, "pss_user", "username_lower")) {
			return "''";			
		} else {
			return super.getNewColumnDefault(newTable, newColumn);
		}
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Lowercases the name on every row, so Alice becomes alice. This statement is added before
		// the superclass post-upgrade statements.
		sql.addExecute("update pss_user set username_lower = lower(username)");
		super.doPostUpgradeOperations(sql);
	}
}
