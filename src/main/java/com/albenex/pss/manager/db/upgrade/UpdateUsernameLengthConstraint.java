/*
 * Schema upgrader that, on SQL Server only, widens audit_user.user_name and domain_user.username
 * to nvarchar(255) and lists both tables as restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.sql.Types;

public class UpdateUsernameLengthConstraint extends AbstractUpgrader {

	@Override
	public AlteredColumnType getAlteredColumnType(Table table, Column column) {
		// The two column names differ, user_name versus username, so each match names its own
		// table and column. Everything else falls through to the inherited choice.
		if (DatabaseType.get() == DatabaseType.SQLSERVER && (column.namesMatch(table, "audit_user", "user_name") || column.namesMatch(table, "domain_user", "username"))) {
			return new AlteredColumnType(table, column, Types.NVARCHAR, "nvarchar(255)", null);
		} else {
			return super.getAlteredColumnType(table, column);
		}
	}

	@Override
	public String[] getNamesOfRestructuredTables() {
		if (DatabaseType.get() == DatabaseType.SQLSERVER) {
			// These must be the same two tables matched above, so that each retyped column's table
			// is restructured.
			return namesOfRestructuredTables("audit_user", "domain_user");
		} else {
			return super.getNamesOfRestructuredTables();
		}
	}

}
