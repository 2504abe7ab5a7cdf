/*
 * Schema upgrade step that drops the pss_user column from domain_user. That one table is declared
 * restructured, reconstrained and reindexed, and the column mapping returns null for pss_user
 * while deferring other columns to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the PSS user association column from the domain user table.
 * 
 */
public class RemovePssUserDomainUserAssociation extends AbstractUpgrader {

  public RemovePssUserDomainUserAssociation() {
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("domain_user");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("domain_user");
  }

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("domain_user");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "domain_user", "pss_user")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
