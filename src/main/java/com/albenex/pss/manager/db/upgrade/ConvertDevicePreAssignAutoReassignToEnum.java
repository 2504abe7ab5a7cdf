/*
 * Renames device.pre_assign_auto_reassign to pre_assign_assignment_mode and changes it from a
 * boolean to an integer, with device listed as both restructured and reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ConvertDevicePreAssignAutoReassignToEnum extends AbstractUpgrader {

	@Override
	public String getRenamedColumnName(Table table, Column column) {
		if(column.namesMatch(table, "device", "pre_assign_auto_reassign")){
			return "pre_assign_assignment_mode";
		}
		return super.getRenamedColumnName(table, column);
	}

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		// Nulls become false before the type change, so the boolToEnum conversion expression never
		// receives a null.
		sql.addExecute("UPDATE device SET pre_assign_auto_reassign = " + D._false() + " WHERE pre_assign_auto_reassign IS NULL");
		super.doPreUpgradeOperations(sql);
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if(column.namesMatch(table, "device", "pre_assign_auto_reassign")){
			// The conversion is keyed by the old column name; the rename above supplies the new
			// one.
			return new AlteredColumnType.Int(table, column, D.boolToEnum("pre_assign_auto_reassign"));
		}
		return super.getAlteredColumnType(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("device");
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("device");
	}
}
