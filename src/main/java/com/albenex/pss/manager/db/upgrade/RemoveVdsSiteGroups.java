/*
 * Schema upgrade step that removes the vds_site_group table and drops the site_group column from
 * vds_site_account. The account table is declared restructured, reconstrained and reindexed, and
 * the column mapping returns null for site_group while deferring every other column to the
 * superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the VDS site group table and the site group column from
 * site accounts.
 * 
 */
public class RemoveVdsSiteGroups extends AbstractUpgrader {

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("vds_site_account");
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("vds_site_group");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("vds_site_account");
  }

  @Override
  public String[] getNamesOfReindexedTables() {
    return namesOfReindexedTables("vds_site_account");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "vds_site_account", "site_group")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
