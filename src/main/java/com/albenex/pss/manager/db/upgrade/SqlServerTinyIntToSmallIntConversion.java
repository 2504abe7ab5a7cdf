/*
 * Schema upgrader that, on SQL Server only, converts a fixed set of columns to
 * AlteredColumnType.SmallInt and lists their tables as restructured. A single static map drives
 * both decisions.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.MultiList;

public class SqlServerTinyIntToSmallIntConversion extends AbstractUpgrader {

	/**
	 * Maps table name to its column names. It is filled once in the static block below and only
	 * read afterwards.
	 */
	private static final MultiList<String, String> OLD_TINYINT_COLUMNS = new MultiList<>();

	static {
		OLD_TINYINT_COLUMNS.add("pss_user", "origin_flags");
		OLD_TINYINT_COLUMNS.add("video_file", "burn_flags");
	}

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		// Example: table pss_user with column origin_flags matches and becomes SmallInt. pss_user
		// with any other column falls through to the inherited choice.
		if (DatabaseType.get() == DatabaseType.SQLSERVER && OLD_TINYINT_COLUMNS.get(table.getName()).contains(column.getName())) {
			return new AlteredColumnType.SmallInt(table, column);
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			// The restructured tables come from the map's keys, here pss_user and video_file. A
			// column added in the static block therefore lists its table automatically.
			return namesOfRestructuredTables(OLD_TINYINT_COLUMNS.keySet().toArray(c -> new String[c]));
		} else {
			return super.getNamesOfRestructuredTables();
		}
	}

}
