/*
 * Schema upgrader that reindexes original_file on every database. On SQL Server only, it also
 * retypes original_file.name to nvarchar(255) and lists original_file as restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class AddOriginalFileDeviceNameIndex extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReindexedTables() {
		return namesOfReindexedTables("original_file");
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		// Both the retype and the restructured-table entry test the same SQL Server condition, so
		// they stay in step. Every other column, and every column on other databases, falls
		// through to the inherited choice.
		if (DatabaseType.get() == DatabaseType.SQLSERVER && column.namesMatch(table, "original_file", "name")) {
			return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(255)", null);
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		// Lists original_file as restructured only under the same condition as the retype above.
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			return namesOfRestructuredTables("original_file");
		} else {
			return super.getNamesOfRestructuredTables();
		}
	}

}
