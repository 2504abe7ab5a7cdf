/*
 * Renames settings.auto_reassign_devices_by_default to default_device_assignment_mode and changes
 * its type to int, with a conversion expression built from the old column name. Both overrides
 * match on the old name, and every other column is left to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class ConvertSettingsAutoReassignDevicesByDefaultToEnum extends SimpleUpgrader {
	public ConvertSettingsAutoReassignDevicesByDefaultToEnum() {
	}

	@Override
	public String getRenamedColumnName(Table table, Column column) {
		if (column.namesMatch(table, "settings", "auto_reassign_devices_by_default")) {//$NON-NLS-1$//$NON-NLS-2$
			return "default_device_assignment_mode";//$NON-NLS-1$
		} else {
			return super.getRenamedColumnName(table, column);
		}
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if (column.namesMatch(table, "settings", "auto_reassign_devices_by_default")) {//$NON-NLS-1$//$NON-NLS-2$
			// The third argument supplies the conversion expression for existing values, which are
			// read through the old column name.
			return new AlteredColumnType.Int(table, column, D.boolToEnum("auto_reassign_devices_by_default"));//$NON-NLS-1$
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		// Marks the settings table as restructured, since it holds the renamed column.
		return namesOfRestructuredTables("settings");//$NON-NLS-1$
	}
}
