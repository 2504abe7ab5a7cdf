/*
 * Lets a dialect report the SQL column type name for a numeric SQL type code.
 */
package com.albenex.pss.database.hibernate;

public interface DialectWithColumnType {
	public String columnType(int sqlTypeCode);
}
