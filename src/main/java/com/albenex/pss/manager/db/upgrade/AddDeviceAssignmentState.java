/*
 * Schema upgrade that turns device.assignment_mode into device.assignment_state, or adds
 * assignment_state as a new column when the old schema has no mode column. Each hook calls
 * hadDeviceAssignmentMode against the old schema to choose its branch. With the old column
 * present, pre-upgrade SQL rewrites the values in place and the column is renamed. Without it, the
 * new column defaults to the UNASSIGNED ordinal. The device table is restructured in both cases.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddDeviceAssignmentState extends AbstractUpgrader {

	@Override
	public void doPreUpgradeOperations(Sql s) throws SQLException {
		// Rows with no assigned operator become UNASSIGNED whatever their mode, and any mode value
		// not listed also falls to UNASSIGNED.
		if (hadDeviceAssignmentMode()) {
			// Convert the old mode values to state values before the column is renamed
			s.addExecute(
				"update device set assignment_mode = "+
					"case  " +
						"when assigned_operator_id is null then "+DeviceAssignmentState.UNASSIGNED.ordinal()+" "+
						"when assignment_mode = "+DeviceAssignmentMode.SINGLE.ordinal()+" then "+DeviceAssignmentState.SINGLE_TOUCH_POOL.ordinal()+" "+
						"when assignment_mode = "+DeviceAssignmentMode.ALLOCATED.ordinal()+" then "+DeviceAssignmentState.ALLOCATED.ordinal()+" "+
						"when assignment_mode = "+DeviceAssignmentMode.PERMANENT.ordinal()+" then "+DeviceAssignmentState.PERMANENT.ordinal()+" "+
						"else "+DeviceAssignmentState.UNASSIGNED.ordinal()+" "+
					"end "
			);
		}
		super.doPreUpgradeOperations(s);
	}

	@Override
	public String getRenamedColumnName(Table t, Column c) {
		// Only the rename case maps the old column name to assignment_state.
		if (hadDeviceAssignmentMode() && c.namesMatch(t, "device", "assignment_mode")) return "assignment_state";
		return super.getRenamedColumnName(t, c);
	}

	@Override
	public String getNewColumnDefault(Table t, Column c) {
		// A fresh column gets the UNASSIGNED ordinal as its default, written as a decimal string.
		if (!hadDeviceAssignmentMode() && c.namesMatch(t, "device", "assignment_state")) return ""+DeviceAssignmentState.UNASSIGNED.ordinal();
	    return super.getNewColumnDefault(t, c);
    }

	@Override
	public String[] getNamesOfReconstrainedTables() {
		// Device constraints are rebuilt only in the rename case.
		if (hadDeviceAssignmentMode()) return super.namesOfReconstrainedTables("device");
		else return super.getNamesOfReconstrainedTables();
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return super.namesOfRestructuredTables("device");
	}

	/**
	 * Returns true only when the old schema has a device table and that table has an
	 * assignment_mode column.
	 */
	private boolean hadDeviceAssignmentMode() {
		Table	t;

		if (null == (t = oldSchema.getTables().get("device"))) return false;
		return null != t.findColumn("assignment_mode");
	}

}
