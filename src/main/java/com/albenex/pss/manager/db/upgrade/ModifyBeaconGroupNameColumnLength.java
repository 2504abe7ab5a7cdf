/*
 * Schema upgrader that, on SQL Server only, changes beacon_group.name to nvarchar(128) and lists
 * beacon_group as restructured. Other databases are left to the inherited behaviour.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class ModifyBeaconGroupNameColumnLength extends AbstractUpgrader {

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		// Both conditions must hold. A beacon_group.name column on another database falls through
		// to the inherited choice.
		if (DatabaseType.get() == DatabaseType.SQLSERVER && column.namesMatch(table, "beacon_group", "name")) {
			return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(128)", null);
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		// Gated on the same SQL Server test as the retype, so the table is listed exactly when its
		// column changes.
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfRestructuredTables("beacon_group");
		} else {
			return super.getNamesOfRestructuredTables();
		}
	}

}
