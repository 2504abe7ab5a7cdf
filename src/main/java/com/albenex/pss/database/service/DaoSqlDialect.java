/*
 * Builds the SQL expression for a sequence's next value, choosing PostgreSQL or SQL Server syntax
 * from the current DatabaseType; any other type throws an Error.
 */
package com.albenex.pss.database.service;

import com.albenex.pss.database.hibernate.DatabaseType;

public class DaoSqlDialect {

  public String nextSequenceValue(String seqName) {
    switch (DatabaseType.get()) {
      case POSTGRES:
        return "nextval('" + seqName + "')";
      case SQLSERVER:
        return "next value for " + seqName;
    }
    throw new Error("Unsupported database type " + DatabaseType.get());
  }
}
