/*
 * Replaces the boolean pss_group.predefined with an integer group_type, then prunes predefined
 * groups. The pre-upgrade step saves each group's flag as 1 or 0 in a temporary table named
 * predefined, which the post-upgrade step copies into group_type and then drops.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ConvertPredefinedGroupFlagToEnum extends AbstractUpgrader {
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		sql.addExecute("SELECT id, CASE WHEN predefined THEN 1 ELSE 0 END predefined INTO temporary table predefined FROM pss_group");
		super.doPreUpgradeOperations(sql);
	}
	
	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		sql.addExecute("UPDATE pss_group SET group_type = p.predefined FROM predefined p WHERE p.id = pss_group.id");
		sql.addExecute("DROP TABLE predefined");
		// Deletes predefined groups that have no users, except Administrators and Normal users.
		// Every remaining type 1 group except Administrators then becomes 0, so a predefined group
		// with members still exists afterwards, as type 0.
		sql.addExecute("DELETE FROM pss_group WHERE id NOT IN (SELECT pss_group_id FROM pss_group_pss_user) AND group_type=1 AND name!='Administrators' AND name!='Normal users'");
		sql.addExecute("UPDATE pss_group SET group_type=0 WHERE group_type=1 AND name!='Administrators'");
		super.doPostUpgradeOperations(sql);
	}
	
	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("pss_group");
	}
	
	@Override
	public String getNewColumnDefault(Table table, Column column) {
		if(column.namesMatch(table, "pss_group", "group_type")){
			return "0";
		}
		return super.getNewColumnDefault(table, column);
	}
	
	@Override
	public String getRenamedColumnName(Table table, Column column) {
		if(column.namesMatch(table, "pss_group", "predefined")){
			return null;
		}
		return super.getRenamedColumnName(table, column);
	}
}
