/*
 * Gives each file_space row a basestation_id. The column is added with default 0 and file_space is
 * reconstrained. After the schema change, every row is pointed at the local basestation.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeFilespacesReplicatable extends SimpleUpgrader {
	public MakeFilespacesReplicatable() {
		super(new DefaultValueSet.DefaultValueEntry("file_space", "basestation_id", 0L));
	}

	/**
	 * For file_space.settings_id this returns null instead of the inherited rename answer, and all
	 * other columns defer to SimpleUpgrader.
	 */
	@Override
	public String getRenamedColumnName(Table newTable, Column newColumn) {
		if (newColumn.namesMatch(newTable, "file_space", "settings_id")) {
			return null;
		} else {
			return super.getRenamedColumnName(newTable, newColumn);
		}
	}
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("file_space");
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);
		
		// The scalar subquery sets null when no basestation is local, and it makes the statement
		// fail if more than one basestation is local.
		sql.addExecute("update file_space set basestation_id = (select id from basestation where local)");		
	}
}
