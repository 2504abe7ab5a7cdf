/*
 * Renames recorder_profile.pre_start_minutes to pre_start_seconds and, after the schema change,
 * scales its values from minutes to seconds.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ConvertPreStartMinsToSecs extends AbstractUpgrader {
	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("recorder_profile");
	}
	
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		if(column.namesMatch(table, "recorder_profile", "pre_start_minutes")){
			return "pre_start_seconds";
		}
		return super.getRenamedColumnName(table, column);
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Uses the new column name, so it must run after the rename; a value of 5 becomes 300, and
		// running it a second time would multiply by 60 again.
		sql.addExecute("update recorder_profile set pre_start_seconds = pre_start_seconds * 60");
		super.doPostUpgradeOperations(sql);
	}
}
