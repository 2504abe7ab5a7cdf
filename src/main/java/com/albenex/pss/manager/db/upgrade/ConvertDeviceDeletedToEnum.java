/*
 * Changes the deleted columns of device and dock_controller, and device.hide_when_disconnected,
 * from their old type to integer columns, then moves some rows from the FORGOTTEN value to
 * ELSEWHERE. The post-upgrade updates run after the type change, so they compare and write integer
 * values.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ConvertDeviceDeletedToEnum extends AbstractUpgrader {
	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		if(column.namesMatch(table, "device", "deleted") || column.namesMatch(table, "dock_controller", "deleted")){
			// On Postgres the change to integer carries a USING cast of the old value; other
			// database types pass null, so no such clause is given.
			return new AlteredColumnType.Int(table, column, DatabaseType.get() == DatabaseType.POSTGRES ? "USING deleted::integer" : null);
		}else if(column.namesMatch(table, "device", "hide_when_disconnected")){
			return new AlteredColumnType.Int(table, column, DatabaseType.get() == DatabaseType.POSTGRES ? "USING hide_when_disconnected::integer" : null);
		}
		return super.getAlteredColumnType(table, column);
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables("device", "dock_controller");
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		// Values are written as DeviceDeleted ordinals, so reordering that enum changes what these
		// updates match and what they set.
		sql.addExecute("update dock_controller set deleted = " + DeviceDeleted.ELSEWHERE.ordinal() + " where serial is null and mode is null and deleted = " + DeviceDeleted.FORGOTTEN.ordinal());
		sql.addExecute("update device set deleted = " + DeviceDeleted.ELSEWHERE.ordinal() + " where audit_location_id is null and deleted_time is null and deleted = " + DeviceDeleted.FORGOTTEN.ordinal());
		super.doPostUpgradeOperations(sql);
	}
}
