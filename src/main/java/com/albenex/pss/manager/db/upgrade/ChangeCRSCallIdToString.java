/*
 * Schema upgrader that retypes crs_import_progress.call_id as a string column. It uses
 * nvarchar(255) on SQL Server and AlteredColumnType.Text on other databases.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class ChangeCRSCallIdToString extends AbstractUpgrader {

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		// Only this one column is retyped. Every other column falls through to the inherited
		// choice.
		if (column.namesMatch(table, "crs_import_progress", "call_id")) {
			if (DatabaseType.get() == DatabaseType.SQLSERVER) {
				return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(255)", null);
			} else {
				return new AlteredColumnType.Text(table, column);
			}
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	public static class Fix extends AbstractUpgrader {}

	@Override
	public String[] getNamesOfRestructuredTables() {
		// The table is listed as restructured on every database, because the retype above also
		// applies on every database.
		return namesOfRestructuredTables("crs_import_progress");
	}

}
